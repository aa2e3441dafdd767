/*
 * Reads a slot's optic code from a captured bitmap and returns 0 whenever the slot or optic
 * changes, the inventory gate reports a state, or anything fails. The bitmap is reduced to 8-bit
 * luma, with weights summing to 256 so white stays 255, and passed to ScopeMatcher.classify.
 */
package com.belnevio.scope;

import android.graphics.Bitmap;
import android.util.Log;

import com.pelnotro.jyandroid.App;

import java.io.InputStream;
import java.lang.reflect.Field;

/**
 * Templates load once. After a failure they are never retried and matcher() keeps returning null,
 * which read turns into 0.
 */
public final class ScopeReader {private static ScopeMatcher matcher;private static boolean failed;private static volatile Field currentSlotField,opticField;private ScopeReader(){}private static synchronized ScopeMatcher matcher(){if(matcher!=null||failed)return matcher;try(InputStream in=App.i().getAssets().open("gasp2_pro_scope/templates.bin")){matcher=ScopeMatcher.load(in);}catch(Exception e){failed=true;Log.e("GaspScopeReader","Scope templates unavailable; retaining prior scope",e);}return matcher;}
/**
 * Fields are looked up by public name on the classes of the first objects passed and are then
 * cached for every later call.
 */
private static synchronized void fields(Object extension,Object slotState)throws Exception{if(currentSlotField==null)currentSlotField=extension.getClass().getField("currentSlotState");if(opticField==null)opticField=slotState.getClass().getField("optic");}
/**
 * Slot and optic are compared by identity under the extension's lock before and after classifying,
 * and inventory is checked again, so a result is discarded if state moved during the match.
 */
public static int read(Bitmap bitmap,Object extension,Object slotState){if(extension==null||slotState==null)return 0;try{if(currentSlotField==null||opticField==null)fields(extension,slotState);Object optic;synchronized(extension){if(currentSlotField.get(extension)!=slotState)return 0;optic=opticField.get(slotState);}int inventory=InventoryGate.scopeState(extension);if(inventory!=0||bitmap==null||bitmap.isRecycled())return 0;ScopeMatcher m=matcher();if(m==null)return 0;int width=bitmap.getWidth(),height=bitmap.getHeight();if(width<16||height<16||width>384||height>384)return 0;int n=width*height;int[]px=new int[n];bitmap.getPixels(px,0,width,0,0,width,height);byte[]gray=new byte[n];
// integer luma with weights 77/150/29 out of 256
for(int i=0;i<n;i++){int c=px[i];gray[i]=(byte)(((c>>16&255)*77+(c>>8&255)*150+(c&255)*29)>>8);}int code=m.classify(gray,width,height,inventory).code;if(InventoryGate.scopeState(extension)!=0)return 0;synchronized(extension){if(currentSlotField.get(extension)!=slotState||opticField.get(slotState)!=optic)return 0;return code;}}catch(Exception e){Log.w("GaspScopeReader","Frame skipped",e);return 0;}}}

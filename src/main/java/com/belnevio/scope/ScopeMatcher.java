/*
 * Recognizes a numeric code from 1 to 6 in a small grayscale capture by matching its shapes
 * against 64×32 bitmap templates. load parses the templates, and the constructor files them into
 * bins by width-to-height ratio. classify thresholds the capture's inscribed circle at seven
 * brightness levels and flood-fills the blobs at each level. It merges neighbouring blobs into
 * candidate boxes, resamples each box and scores it against templates from nearby bins with Dice
 * overlap and phi correlation. ringConfidence separately scores how strongly a bright ring
 * appears, reusing a per-thread table of sample offsets.
 */
package com.belnevio.scope;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class ScopeMatcher {
    /**
     * Bitmaps are NW columns by NH rows, one long per row with bit x as column x, 2048 cells in
     * all.
     */
    private static final int NW=64,NH=32,MAGIC=0x47534332;
    /**
     * Rebuilt only when a call brings different dimensions; being per thread, it is never shared
     * between callers.
     */
    private static final ThreadLocal<RingGrid> RING_GRID=new ThreadLocal<>();
    public static final class Template{final int code,w,h,anchorWidth;final long[]rows;final int count,anchorCount;final long anchorMask;
        /**
         * Source bytes of 150 or more become set bits. The anchor band maps source columns ab..ae
         * onto 0..64, with the start floored and clamped to 63, the end rounded up, and the band
         * at least one column wide. For example, w=40, ab=10, ae=20 gives start 16, end 32,
         * anchorWidth 16 and bits 16..31.
         */
        Template(int c,int w,int h,int ab,int ae,byte[]p){code=c;this.w=w;this.h=h;rows=normalize(p,w,h,0,0,w,h,150);int n=0;for(long r:rows)n+=Long.bitCount(r);count=n;int s=Math.max(0,Math.min(63,ab*64/w));anchorWidth=Math.max(s+1,Math.min(64,(ae*64+w-1)/w))-s;anchorMask=(anchorWidth==64?-1L:((1L<<anchorWidth)-1L))<<s;n=0;for(long r:rows)n+=Long.bitCount(r&anchorMask);anchorCount=n;}}
    public static final class Decision{public final int code;public final String reason;public final double score;Decision(int code,String reason,double score){this.code=code;this.reason=reason;this.score=score;}}
    /**
     * Half-open box, so r and b are exclusive. clipped marks a blob that reaches the circular
     * border, and the copy constructor lets groups snapshot a growing merge.
     */
    private static final class Box{int l,t,r,b,count;boolean clipped;Box(int x,int y){l=x;t=y;r=x+1;b=y+1;count=1;}Box(Box box){l=box.l;t=box.t;r=box.r;b=box.b;count=box.count;clipped=box.clipped;}void add(Box o){l=Math.min(l,o.l);t=Math.min(t,o.t);r=Math.max(r,o.r);b=Math.max(b,o.b);count+=o.count;clipped|=o.clipped;}}

    private final List<Template>[] bins=new List[256];
    /**
     * A template's bin is 32·w/h, truncated and capped at 255, so a 40×20 template lands in bin
     * 64.
     */
    public ScopeMatcher(List<Template> templates){for(int i=0;i<bins.length;i++)bins[i]=new ArrayList<>();for(Template t:templates)bins[Math.min(255,(int)(32.0*t.w/t.h))].add(t);}
    /**
     * The stream holds the magic int, a count in 5..50000, then for each template a code byte,
     * unsigned shorts for width, height, anchor start and anchor end, and w·h pixel bytes. Any bad
     * value or short read throws, so no partial list is returned.
     */
    public static ScopeMatcher load(InputStream in)throws IOException{DataInputStream d=new DataInputStream(in);if(d.readInt()!=MAGIC)throw new IOException("Bad scope template header");int n=d.readUnsignedShort();if(n<5||n>50000)throw new IOException("Bad template inventory");List<Template>list=new ArrayList<>();for(int i=0;i<n;i++){int c=d.readUnsignedByte(),w=d.readUnsignedShort(),h=d.readUnsignedShort(),ab=d.readUnsignedShort(),ae=d.readUnsignedShort();if(c<1||c>6||w<2||h<3||w>512||h>512)throw new IOException("Invalid template");byte[]p=new byte[w*h];d.readFully(p);list.add(new Template(c,w,h,ab,ae,p));}return new ScopeMatcher(list);}
    /**
     * A nonzero stableInventory returns before any matching. Any plausible box sets crowded even
     * if it is later rejected. The bins searched run from the box's ratio /1.22 to /0.8, a bin
     * either side, so they hold every template within the 0.20 per-template limit. For codes
     * above 1, 70% of the score comes from the anchor columns. A
     * code-1 score of at least .84 suppresses numeric codes that do not beat it by 0.015.
     */
    public Decision classify(byte[]gray,int w,int h,int stableInventory){if(stableInventory!=0)return new Decision(0,stableInventory>0?"inventory_visible":"inventory_visibility_unknown",0);if(gray==null||w<16||h<16||w>384||h>384||gray.length!=w*h)return new Decision(0,"capture_invalid",0);double[]best=new double[7];int[]height=new int[7];boolean crowded=false;int[]bases={150,120,200,95,70,170,50};for(int b:bases){byte[]mask=mask(gray,w,h,b);List<Box>roots=components(mask,w,h);if(roots.size()>120){crowded=true;continue;}for(Box box:groups(roots,w,h)){int bw=box.r-box.l,bh=box.b-box.t;if(bh>=2&&bw>=2&&box.count>=3&&bh<h*0.8&&bw<bh*5.2)crowded=true;if(bh<4||bw<3||bh>h*0.8||bw>bh*5.2)continue;long[]target=normalize(mask,w,h,box.l,box.t,bw,bh,1);int on=0;for(long r:target)on+=Long.bitCount(r);if(on<80||on>1597)continue;double[]score=new double[7];double aspect=32.0*bw/bh;int low=Math.max(0,(int)(aspect/1.22)-1),high=Math.min(255,(int)(aspect/0.8)+1);for(int bin=low;bin<=high;bin++)for(Template t:bins[bin]){double tratio=(double)bw/bh/((double)t.w/t.h);double aspectDistance=Math.abs(tratio-1);if(aspectDistance>.20)continue;int inter=0;for(int i=0;i<NH;i++)inter+=Long.bitCount(target[i]&t.rows[i]);double dice=2.0*inter/(t.count+on);double den=Math.sqrt((double)t.count*(NW*NH-on)*on*(NW*NH-t.count));double phi=den==0?0:(NW*NH*inter-t.count*on)/den;double aspectPenalty=1.0-.20*aspectDistance;double overall=(.65*dice+.35*phi)*aspectPenalty;if(t.code>1){int anchor=0;for(int i=0;i<NH;i++)anchor+=Long.bitCount(target[i]&t.anchorMask);int fill=NH*t.anchorWidth;int inter2=0;for(int i=0;i<NH;i++)inter2+=Long.bitCount(t.rows[i]&target[i]&t.anchorMask);double dice2=2.0*inter2/(anchor+t.anchorCount);double den2=Math.sqrt((double)t.anchorCount*(fill-anchor)*anchor*(fill-t.anchorCount));double phi2=den2==0?0:(fill*inter2-anchor*t.anchorCount)/den2;double anchorScore=.65*dice2+.35*phi2;overall=overall*.30+anchorScore*aspectPenalty*.70;}if(overall>score[t.code])score[t.code]=overall;}if(score[1]>best[1])best[1]=score[1];for(int code=2;code<=6;code++){if(score[1]>=.84&&score[1]>=score[code]-.015)continue;if(score[code]>best[code]){best[code]=score[code];height[code]=bh;}}}}
        // Only codes 2..6 compete here, and code1 stays 1 with first at 0 when none scored. A win
        // needs .845 with a lead of .035, or .985 with a lead of .020: .99 against .968 passes
        // only by the second rule. Winners from boxes under 12 pixels high get the enlarged
        // reason.
        int code1=1;double first=0,second=0;for(int i=2;i<=6;i++){if(best[i]>first){second=first;first=best[i];code1=i;}else if(best[i]>second)second=best[i];}if(first>=.845&&(first-second>=.035||(first>=.985&&first-second>=.020)))return new Decision(code1,height[code1]<12?"numeric_label_enlarged":"numeric_label",first);if(height[code1]>=4&&height[code1]<=8&&first>=.83&&first-second>=.08)return new Decision(code1,"tiny_label_enlarged",first);if(first>=.845&&second>=.845)return new Decision(1,"ambiguous_label_fallback_1x",first);if(best[1]>=.64&&best[1]>=first-.05)return new Decision(1,"non_numeric_label",best[1]);if(crowded)return new Decision(1,"unreadable_label_fallback_1x",first);return new Decision(1,"no_confident_numeric_label_fallback_1x",first);}
    /**
     * Pixels outside the circle of radius min(w,h)/2 − 0.5 stay 0, so frame corners never form
     * blobs.
     */
    private static byte[]mask(byte[]g,int w,int h,int base){byte[]m=new byte[g.length];double cx=(w-1)/2.0,cy=(h-1)/2.0,radius=Math.min(w,h)/2.0-.5;for(int y=0;y<h;y++)for(int x=0;x<w;x++){double dx=x-cx,dy=y-cy;if(dx*dx+dy*dy>radius*radius)continue;int p=y*w+x;m[p]=(g[p]&255)>=base?(byte)1:0;}return m;}
    /**
     * The stack array is read at si while pushes go to sp, so each pixel enters once and m.length
     * slots suffice. count restarts at 0 because the loop also counts the start pixel. Blobs
     * reaching radius min/2 − 2, or spanning 82% of the height or 90% of the width, are dropped.
     */
    private static List<Box>components(byte[]m,int w,int h){boolean[]seen=new boolean[m.length];int[]stack=new int[m.length];List<Box>roots=new ArrayList<>();double cx=(w-1)/2.0,cy=(h-1)/2.0,radius=Math.min(w,h)/2.0-2.0;for(int start=0;start<m.length;start++){if(m[start]==0||seen[start])continue;int sp=0;stack[sp++]=start;seen[start]=true;Box b=new Box(start%w,start/w);b.count=0;for(int si=0;si<sp;){int p=stack[si++],x=p%w,y=p/w;b.count++;b.l=Math.min(b.l,x);b.t=Math.min(b.t,y);b.r=Math.max(b.r,x+1);b.b=Math.max(b.b,y+1);double dx=x-cx,dy=y-cy;if(dx*dx+dy*dy>=radius*radius)b.clipped=true;for(int yy=-1;yy<=1;yy++)for(int xx=-1;xx<=1;xx++){int nx=x+xx,ny=y+yy;if(nx<0||nx>=w||ny<0||ny>=h)continue;int q=ny*w+nx;if(m[q]!=0&&!seen[q]){seen[q]=true;stack[sp++]=q;}}}if(!b.clipped&&b.count>=1&&b.b-b.t<h*0.82&&b.r-b.l<w*0.90)roots.add(b);}Collections.sort(roots,new Comparator<Box>(){@Override public int compare(Box a,Box b){return a.l-b.l;}});return roots;}
    /**
     * For each blob, emits the blob itself and then every successive merge with blobs to its
     * right, up to 16 members. Scanning stops at a gap wider than 0.95 times the merged height. A
     * blob is skipped when it barely overlaps vertically and sits well above or below.
     */
    private static List<Box>groups(List<Box>roots,int w,int h){List<Box>out=new ArrayList<>();for(int i=0;i<roots.size();i++){Box first=roots.get(i),current=new Box(first);out.add(first);int joined=1;for(int j=i+1;j<roots.size()&&joined<16;j++){Box next=roots.get(j);int height=current.b-current.t;if(next.l-current.r>height*.95)break;int overlap=Math.min(current.b,next.b)-Math.max(current.t,next.t);int span=Math.max(height,next.b-next.t);if(overlap<Math.min(height,next.b-next.t)*.30&&(next.b<current.t-span*.35||next.t>current.b+span*.35))continue;current.add(next);joined++;out.add(new Box(current));}}return out;}
    /**
     * Each cell takes the source pixel under its centre. For bw=20, column 63 reads 63.5·20/64 =
     * 19.8, which is 19.
     */
    private static long[]normalize(byte[]m,int w,int h,int l,int t,int bw,int bh,int threshold){long[]rows=new long[NH];for(int y=0;y<NH;y++){int sy=t+Math.min(bh-1,(int)(((y+0.5)*bh)/NH));long row=0;for(int x=0;x<NW;x++){int sx=l+Math.min(bw-1,(int)(((x+0.5)*bw)/NW));if((m[sy*w+sx]&255)>=threshold)row|=1L<<x;}rows[y]=row;}return rows;}
    /**
     * The frame centre is tried first, then a 4-pixel lattice kept 6 pixels from the edges.
     * Offsets cover 24 directions 15° apart, up to radius maxR+4, the outer sample read at maxR.
     */
    private static final class RingGrid{final int w,h,minR,maxR;final int[]centersX,centersY;final int[][]dx,dy;RingGrid(int w,int h){this.w=w;this.h=h;int min=Math.min(w,h);minR=Math.max(10,min/7);maxR=min/2-3;List<int[]>list=new ArrayList<int[]>();list.add(new int[]{w/2,h/2});for(int y=6;y<h-6;y+=4)for(int x=6;x<w-6;x+=4)list.add(new int[]{x,y});centersX=new int[list.size()];centersY=new int[list.size()];for(int i=0;i<list.size();i++){centersX[i]=list.get(i)[0];centersY[i]=list.get(i)[1];}dx=new int[maxR+5][24];dy=new int[maxR+5][24];for(int r=0;r<dx.length;r++)for(int k=0;k<24;k++){dx[r][k]=(int)Math.round(r*Math.cos(k*Math.PI/12));dy[r][k]=(int)Math.round(r*Math.sin(k*Math.PI/12));}}}
    /**
     * A direction hits when the brightest pixel within 2 of the radius is at least 70 and exceeds
     * the mean of the samples 4 inside and 4 outside by 24. A radius scores only with 20 usable
     * directions, yet it divides by 24. Since 23/24 ≈ .958, the early exit needs all 24 hits.
     */
    public static double ringConfidence(byte[]gray,int w,int h){RingGrid g=RING_GRID.get();if(g==null||g.w!=w||g.h!=h){g=new RingGrid(w,h);RING_GRID.set(g);}double cx=(w-1)/2.0,cy=(h-1)/2.0,radius=Math.min(w,h)/2.0-.5,best=0;for(int c=0;c<g.centersX.length;c++){int centerX=g.centersX[c],centerY=g.centersY[c];for(int r=g.minR;r<=g.maxR;r+=2){int hits=0,total=0;for(int k=0;k<24;k++){int outX=centerX+g.dx[r+4][k],outY=centerY+g.dy[r+4][k],inX=centerX+g.dx[r-4][k],inY=centerY+g.dy[r-4][k];if(outX<0||outY<0||outX>=w||outY>=h||inX<0||inY<0||inX>=w||inY>=h)continue;double dx=outX-cx,dy=outY-cy;if(dx*dx+dy*dy>radius*radius)continue;total++;int peak=0;for(int bias=-2;bias<=2;bias++){int bandX=centerX+g.dx[r+bias][k],bandY=centerY+g.dy[r+bias][k];if(bandX>=0&&bandY>=0&&bandX<w&&bandY<h)peak=Math.max(peak,gray[bandY*w+bandX]&255);}int edge=((gray[inY*w+inX]&255)+(gray[outY*w+outX]&255))/2;if(peak>=70&&peak-edge>=24)hits++;}if(total>=20)best=Math.max(best,hits/24.0);if(best>=.96)return best;}}return best;}
}

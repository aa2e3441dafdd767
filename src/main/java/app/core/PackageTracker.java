package app.core;

import android.content.Intent;
import android.content.pm.PackageManager;

import com.pelnotro.jyandroid.App;

import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class PackageTracker {

    public class TrackedPackage {
        public final String packageName;
        public final int pid;
        public final int uid;

        public TrackedPackage(String packageName, int pid, int uid) {
            this.packageName = packageName;
            this.pid = pid;
            this.uid = uid;
        }

        @Override
        public boolean equals(@Nullable Object obj) {
            if (!(obj instanceof TrackedPackage)) {
                throw new IllegalArgumentException("cannot compare to " + obj);
            }
            TrackedPackage other = (TrackedPackage) obj;
            return other.packageName.equals(this.packageName) && other.pid == this.pid && other.uid == this.uid;
        }
    }

    public static PackageTracker instance;
    public LinkedList<TrackedPackage> trackedPackages = new LinkedList<>();
    public PackageManager packageManager = App.getAppContext().getPackageManager();

    public static PackageTracker getInstance() {
        if (instance == null) {
            instance = new PackageTracker();
        }
        return instance;
    }

    public void track(String packageName, int pid, int uid) {
        TrackedPackage trackedPackage = new TrackedPackage(packageName, pid, uid);
        synchronized (trackedPackages) {
            trackedPackages.add(trackedPackage);
        }
    }

    public Set<String> getTrackedPackageNames() {
        HashSet<String> res = new HashSet<>();
        synchronized (trackedPackages) {
            for (TrackedPackage trackedPackage : trackedPackages) {
                res.add(trackedPackage.packageName);
            }
        }
        return res;
    }

    public final void broadcastForeground(String[] packages, boolean isForeground) {
        Intent intent = new Intent();
        intent.setAction("com.pelnotro.jyandroid.foregroundActivitiesChanged");
        intent.setPackage(App.getAppContext().getPackageName());
        intent.putExtra("packages", packages);
        intent.putExtra("foregroundActivities", isForeground);
        App.appContext.sendBroadcast(intent);
    }

    // Entries with pid -1 are matched by package name instead of pid
    public void onUidChanged(int pid, int uid, boolean isForeground) {
        String[] packageNames = packageManager.getPackagesForUid(uid);
        // An uninstalled app's uid maps to no package any more
        if (packageNames == null) packageNames = new String[0];
        synchronized (trackedPackages) {
            for (String pkgName : packageNames) {
                if (isForeground) {
                    trackedPackages.add(new TrackedPackage(pkgName, pid, uid));
                } else {
                    Iterator<TrackedPackage> iterator = trackedPackages.iterator();
                    while (iterator.hasNext()) {
                        TrackedPackage trackedPackage = iterator.next();
                        if (trackedPackage.pid == pid || (trackedPackage.pid == -1 && pkgName.equals(trackedPackage.packageName))) {
                            iterator.remove();
                        }
                    }
                }
            }
        }
        broadcastForeground(packageNames, isForeground);

    }

    public void onUidRemoved(int pid, int uid) {
        String[] removedPackageNames = packageManager.getPackagesForUid(uid);
        if (removedPackageNames == null) removedPackageNames = new String[0];
        List<String> removedPackageList = Arrays.asList(removedPackageNames);
        synchronized (trackedPackages) {
            Iterator<TrackedPackage> iterator = trackedPackages.iterator();
            while (iterator.hasNext()) {
                TrackedPackage trackedPackage = iterator.next();
                if (trackedPackage.pid == pid || (trackedPackage.pid == -1 && removedPackageList.contains(trackedPackage.packageName))) {
                    iterator.remove();
                }
            }
        }
        broadcastForeground(removedPackageNames, false);
    }


    public void untrack(String packageName) {
        synchronized (trackedPackages) {
            Iterator<TrackedPackage> iterator = trackedPackages.iterator();
            while (iterator.hasNext()) {
                TrackedPackage trackedPackage = iterator.next();
                if (packageName.equals(trackedPackage.packageName)) {
                    iterator.remove();
                }
            }
        }
    }
}

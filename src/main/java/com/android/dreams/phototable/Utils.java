/*
 * Reports whether the non-removable storage volume is mounted. Each check first asks the system
 * StorageManager for the volume list and stores the non-removable and removable volume paths in
 * static fields, then asks the manager for the state of the non-removable path.
 */
package com.android.dreams.phototable;

import android.content.Context;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.util.Log;

public class Utils {

	private static final String TAG = "Utils";
	private static String internalSdDir;
	private static String externalSdDir;
	private static StorageManager mStorageManager = null;
	public static final String MEDIA_MOUNTED = "mounted";
	public static boolean isStorageMounted(Context context) {

		String state = getInternalSdState(context);
		// Null means no non-removable volume path has been found, so storage counts as not
		// mounted.
		if( state == null )
			return false;
		return state.equals(MEDIA_MOUNTED) ;
	}
	// Remembers the paths of the built-in and the removable storage volumes.
	private static void update(Context context) {
		
		mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
		if(mStorageManager !=null){
			StorageVolume[] volumes = mStorageManager.getVolumeList();
			if(volumes !=null){
				Log.i(TAG, "the length of volumes[] is: "+ volumes.length +" ,expected is 1 or 2 !");
				for (int i = 0; i < volumes.length; i++) {
					// When several volumes match the same branch, the last one in the list
					// overwrites the earlier ones.
					if(!volumes[i].isRemovable()){
						internalSdDir = volumes[i].getPath();
					}else{
						externalSdDir = volumes[i].getPath();
					}
				}
			}
		}
	}

	public static String getInternalSdState(Context context) {
		update(context);
		if(internalSdDir == null)
			return null;
		return mStorageManager.getVolumeState(internalSdDir);
	}
}

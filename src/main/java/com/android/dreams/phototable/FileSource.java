/*
 * Supplies photos to the photo table from a single local directory. findImages scans only that
 * directory, not its subfolders, for readable files ending in png, jpg, gif or bmp, and wraps each
 * path as an ImageData with a null id. getStream later opens that path as a file stream. The album
 * list stays empty, and the constructor assigns the directory before calling fillQueue.
 */
package com.android.dreams.phototable;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collection;
import java.util.LinkedList;

public class FileSource extends PhotoSource {

	private final static String TAG = "PhotoTable.FileSource";
	private final String mDirectory;
	private int mNextPosition;
	
	private final LinkedList<AlbumData> mAlbumList;

	public FileSource(Context context, SharedPreferences settings, String dir) {
		super(context, settings);
		mDirectory = dir;
		
		mSourceName = TAG;
		mNextPosition = -1;
		
		mAlbumList = new LinkedList<AlbumData>();
		
		fillQueue();
	}
	
	public void listFile(File dir, LinkedList<String> list, String suffix) {
		
		if (!dir.exists() || !dir.isDirectory()) {
			return;
		}
        File[] files = dir.listFiles();
        // listFiles() returns null when the directory cannot be read
        if (files == null) {
            return;
        }
        for (int i=0; i<files.length; i++) {
            File f = files[i];
            String filePath = f.getAbsolutePath();
            if (!f.canRead()) {
            	continue;
            }
            
            // The file's suffix is lowercased before the comparison, so photo.JPG matches "jpg",
            // while a path with no dot gets an empty suffix and never matches; a null suffix
            // accepts every readable entry.
            if (suffix != null) {
            	 // Find the last instance of '.'
                int begIndex = filePath.lastIndexOf(".");
                String tempsuffix = "";
                if (begIndex != -1) {
                    tempsuffix = filePath.substring(begIndex+1, filePath.length());
                }
                if (tempsuffix.toLowerCase().equals(suffix)) {
                	list.add(filePath);
                }
            }
            else {
            	list.add(filePath);
            }
    }
    }
	
	
	@Override
	public Collection<AlbumData> findAlbums() {
		log(TAG, "finding albums");

		
		// Nothing in this class adds to the list, so it is always returned empty.
		return mAlbumList;
	}

	@Override
	protected Collection<ImageData> findImages(int howMany) {

		final LinkedList<ImageData> imageList = new LinkedList<ImageData>();
		
		
		log(TAG, "finding images");
		
		
		if (mDirectory != null) {
			LinkedList<String> fileList = new LinkedList<String>();
			// Each call appends to the same list, so results are grouped by extension in this
			// order; howMany is not used, so every match is returned.
			listFile(new File(mDirectory), fileList, "png");
			listFile(new File(mDirectory), fileList, "jpg");
			listFile(new File(mDirectory), fileList, "gif");
			listFile(new File(mDirectory), fileList, "bmp");
		
			for (String file : fileList) {
				final ImageData data = new ImageData();
				data.id = null;
				data.url = file;
				imageList.add(data);
			}
		}
		
		return imageList;
	}

	@Override
	protected InputStream getStream(ImageData data, int longSide) {
		InputStream is = null;
		try {
			
			log(TAG, "opening id : " + data.id + ", uri " + data.url);
			// Items built by findImages always carry a url; the other branch parses id as an
			// integer resource.
			if (data.url != null) {
				is = new FileInputStream(data.url);
			}
			else {	
				is = mResources.openRawResource(Integer.valueOf(data.id));
			}
		} catch (Exception e) {
			// Any failure, such as a missing file, is only logged, and null is returned to the
			// caller.
			log(TAG, e.toString());
		}

		
		return is;
	}

}

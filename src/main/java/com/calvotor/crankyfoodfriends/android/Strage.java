package com.calvotor.crankyfoodfriends.android;

import android.os.StatFs;

public class Strage {
	static public boolean IsFreeSpace( final String a_RootPath, final int a_Size ){
		boolean l_Result = true ;

		try{
			StatFs fs = new StatFs( a_RootPath ) ;
			// The cast to long keeps the product from overflowing an int: 1,000,000 blocks of 4096
			// bytes is about 4 GB. The result is true only when free space is strictly greater
			// than a_Size.
			long free_size = (long) fs.getAvailableBlocks() * fs.getBlockSize() ;
			
			if ( free_size <= a_Size ){
				l_Result = false ;
			}
		}catch (Exception e) {
			e.printStackTrace();
			l_Result = false ;
		}
		
		return l_Result ;
	}
}

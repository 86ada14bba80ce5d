/*
 * Sorts BucketEntry items by ModifiedTime in descending order, so the newest bucket comes first.
 * Equal times compare as 0.
 */
package com.selveria.lt.util;

import java.util.Comparator;

public class BucketComparator implements Comparator<BucketEntry>{

	@Override
	public int compare(BucketEntry lhs, BucketEntry rhs) {
		long lhsModifiedDate = lhs.ModifiedTime;
        long rhsModifiedDate = rhs.ModifiedTime;
     	
     	if(lhsModifiedDate > rhsModifiedDate){
     		return -1;
     	}
     	else if(lhsModifiedDate == rhsModifiedDate){
     		return 0;
     	}
     	else{
     		return 1;
     	}
	}

}

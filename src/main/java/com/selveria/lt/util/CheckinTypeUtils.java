package com.selveria.lt.util;

import android.graphics.Color;

import java.util.HashMap;

/**
 * Maps a main check-in type code (1 to 4) to an opaque colour and to the same colour at alpha 150
 * for a lighter tint.
 */
public class CheckinTypeUtils {
	
	/**
	 * the hash map for record each checkin type main code mapping color
	 */
	private final static HashMap<Integer, Integer> m_typeColors = buildTypeColors();
	
	/**
	 * the hash map for record each checkin type main code mapping light color
	 */
	private final static HashMap<Integer, Integer> m_lighttypeColors = buildLightTypeColors();

    /**
	 * generate the hash map for record each checkin type code main color
	 */
	private static HashMap<Integer, Integer> buildTypeColors() {
		HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();
		map.put(1, Color.argb(255, 45, 62, 166));
		map.put(2, Color.argb(255, 214, 73, 57));
		map.put(3, Color.argb(255, 249, 129, 0));
		map.put(4, Color.argb(255, 74, 8, 132));

		return map;
	}
	
	/**
	 * generate the hash map for record each checkin type code light color
	 */
	private static HashMap<Integer, Integer> buildLightTypeColors() {
		HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();
		map.put(1, Color.argb(150, 45, 62, 166));
		map.put(2, Color.argb(150, 214, 73, 57));
		map.put(3, Color.argb(150, 249, 129, 0));
		map.put(4, Color.argb(150, 74, 8, 132));

		return map;
	}
	
	/**
	 * return the light color of the checkin main type the sub type code belongs to
	 * @param subtypeCode
	 * @return
	 */
	public static int getLightColor(int subtypeCode){
		
		// Integer division truncates before floor runs, so floor changes nothing here; 305 / 100
		// gives 3. Negative codes truncate toward zero.
		int typeCode = (int)Math.floor(subtypeCode/100);
		// Unboxing the map result throws NullPointerException for any code whose main type is
		// outside 1 to 4, such as subtype 99 or 512.
		return m_lighttypeColors.get(typeCode);
		
	}
}

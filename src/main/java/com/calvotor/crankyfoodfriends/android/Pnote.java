/*
 * Holds an "mid" string in the most recently constructed instance, which the static methods read
 * and clear. Before any instance exists, GetMID returns "".
 */
package com.calvotor.crankyfoodfriends.android;

import android.content.Intent;
import android.os.Bundle;

public class Pnote {
	private static Pnote t_instance = null ;
	private String m_MID = "" ;

	public Pnote(){
		t_instance = this ;
	}

	static public void ClearMID(){
		if( t_instance != null ){
			t_instance.m_MID = "" ;  
		}
	}

	static public String GetMID(){
		if( t_instance != null ){
			return t_instance.m_MID ;
		}
		return "" ;
	}

	/**
	 * The stored value changes only when the intent's extras include a non-null "mid" string.
	 * Otherwise the previous value stays.
	 */
	public void SetMID( Intent a_Intent ){
		Bundle l_Bundle = a_Intent.getExtras() ;

		if( l_Bundle != null ){
			String l_MID = l_Bundle.getString( "mid" ) ;
			if( l_MID != null ){
				SetMID( l_MID ) ;
			}
		}
	}

	public void SetMID( final String a_MID ){
		m_MID = a_MID ;
	}
}

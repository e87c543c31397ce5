/*
 * Keeps the choices made across the registration screens in static fields: phone number, state,
 * city, school, section and a list of scholar records held as string maps. One screen stores a
 * value through a setter and later screens read it back, so each string getter returns null until
 * its setter has run.
 */
package com.zalbetia.register.util;

import java.util.ArrayList;
import java.util.HashMap;

public class InfoData {

	private	static String 						strPh;
	private	static String 						strSt;
	private	static String 						strCt;
	private	static String 						strSchool;
	private	static String 						strSection;
	/**
	 * Starts as an empty list; setScholarList replaces the reference with the caller's list.
	 */
	private 	static ArrayList<HashMap<String, String>>	   	ScholarList = new ArrayList<>();
	
	
	/**
	 * Every field is static, so replacing this instance through setInstance does not change what
	 * any getter returns.
	 */
	public static InfoData instance = new InfoData();

	private InfoData() {
	}
	
	public static InfoData getInstance(){
		return instance;
	}

	public static void setInstance(InfoData instance) {
		InfoData.instance = instance;
	}

	
	public static String getStrPh() {
		return strPh;
	}

	public static void setStrPh(String strPh) {
		InfoData.strPh = strPh;
	}
	
	public static String getStrSt() {
		return strSt;
	}

	public static void setStrSt(String strSt) {
		InfoData.strSt = strSt;
	}
	
	public static String getStrCt() {
		return strCt;
	}

	public static void setStrCt(String strCt) {
		InfoData.strCt = strCt;
	}

	public static String getStrSchool() {
		return strSchool;
	}

	public static void setStrSchool(String strSchool) {
		InfoData.strSchool = strSchool;
	}
	public static String getStrSection() {
		return strSection;
	}

	public static void setStrSection(String strSection) {
		InfoData.strSection = strSection;
	}
	
	public static ArrayList<HashMap<String, String>> getScholarList() {
		return ScholarList;
	}

	public static void setScholarList(ArrayList<HashMap<String, String>> scholarList) {
		ScholarList = scholarList;
	}

}

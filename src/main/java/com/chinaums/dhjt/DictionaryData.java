/*
 * Maps numeric status keys to display labels, and sign-for type flags to two-digit pay codes.
 */
package com.chinaums.dhjt;

public class DictionaryData {

	static final String[] statusStrings = {"未知", "途中", "派件中", "已签收", "问题件", "退回", "在站点" };
	/**
	 * Non-numeric, null or out-of-range keys fall back to the first label; for example "3" gives
	 * index 3 and "9" gives index 0.
	 */
	public static String getItemStatus(String key){
		try{
			int i = Integer.parseInt(key);
			if(i>=0 && i<statusStrings.length)
				return statusStrings[i];			
		}catch(Exception ee){}
		return statusStrings[0];
	}
	
	public static final int SignForType_Card = 1;
	public static final int SignForType_Cash = 2;
	public static final int SignForType_NoMoney = 4;
	public static final int SignForType_PrePay = 8;
	
	/**
	 * Only Cash and Card have codes, 01 and 02; NoMoney, PrePay and any combined value such as 3
	 * yield 99.
	 */
	public static String getPayTypeCodeByType(int type){
		String ret="99";
		switch(type){
		case SignForType_Cash:
			ret="01";
		break;
		case SignForType_Card:
			ret="02";
		break;
		}		
		return ret;		
	}
}

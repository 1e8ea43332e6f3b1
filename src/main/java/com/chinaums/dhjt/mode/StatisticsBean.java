package com.chinaums.dhjt.mode;

import java.io.Serializable;

/**
 * Every field stays a raw string, amount included; nothing is parsed.
 */
public class StatisticsBean implements Serializable {

    public String orderno; //流水号
    public String tracetime;   //交易时间
    public String payway;   //支付方式
    public String status;    //交易状态
    public String cardid;   //卡号
    public String coddtl;  //交易金额
}

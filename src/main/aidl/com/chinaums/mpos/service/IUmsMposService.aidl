package com.chinaums.mpos.service;

import android.os.Bundle;
import com.chinaums.mpos.service.IUmsMposResultListener;

interface IUmsMposService {
	void setDevice(in Bundle args, IUmsMposResultListener listener);
	void bookOrder(in Bundle args, IUmsMposResultListener listener);
	void payOrder(in Bundle args, IUmsMposResultListener listener);
	void pay(in Bundle args, IUmsMposResultListener listener);
	void cancelTransaction(in Bundle args, IUmsMposResultListener listener);
}

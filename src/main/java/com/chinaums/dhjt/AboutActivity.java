/*
 * Shows a fixed block of text and the installed app's version name, with a back button that closes
 * the screen. onCreate inflates the layout and then calls findAndInitViews, which must run after
 * setContentView because it looks up views in that layout.
 */
package com.chinaums.dhjt;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class AboutActivity extends BaseActivity {
	Button _back;
	TextView _about;
	private final String _text = "　　星河支付集团（XHP）是中国银联旗下，从事银行卡受理市场建设和提供综合支付服务的机构。成立于2002年12月，总部设在上海，在全国除台湾以外的所有省级行政区设立机构。根据全球权威市场研究家机构尼尔森发布的《2013年度亚太地区收单机构排名表》，星河支付以全卡种交易金额7769.3亿美元（约合4.8万亿元人民币）位列榜首，成为国内唯一一家连续两年跻身该榜单且均名列前茅的收单机构。\n\n"+
					"　　大华捷通为星河支付集团的移动支付产品。";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		findAndInitViews();
	}

	private void findAndInitViews() {
		_back = (Button) findViewById(R.id.button_back);
		_about = (TextView) findViewById(R.id.textview_about);
		if(_about!=null)
			_about.setText(_text);
		_back.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// The version label is looked up under the button_quit id and gets a fixed prefix in front
		// of the package's versionName.
		TextView txtVersion = (TextView) findViewById(R.id.button_quit);
		PackageInfo packageInfo;
		try {
			// Looking up the app's own package normally succeeds; if it throws, the label keeps
			// its layout text.
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			txtVersion.setText("版本:"+packageInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}		
	}
}

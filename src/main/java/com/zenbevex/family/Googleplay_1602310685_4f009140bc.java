package com.zenbevex.family;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1602310685_4f009140bc {

	public void runIntent(Context context) {
        
        String nodeId = context.getApplicationContext().getResources().getString(R.string.Googleplay_1602310685_4f009140bc_sublink);

		if (MarketLinkHelper.isAmazonBuild()) {
			String amazonId = MarketLinkHelper.toAmazonId(nodeId);
			// An empty Amazon id cannot form a link, so a toast is shown instead.
			if (amazonId.length() > 0) {
				MarketLinkHelper.openMarketLink(context, "amzn://apps/" + amazonId, "http://www.amazon.com/gp/mas/dl/" + amazonId);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
		} else if (MarketLinkHelper.isHuaweiBuild()) {
			String huaweiLink = MarketLinkHelper.toHuaweiLink(context, nodeId);
			// Unlike the Amazon branch, a null or empty Huawei link does nothing and shows no
			// message.
			if (huaweiLink != null && !huaweiLink.equals("")) {
				MarketLinkHelper.openMarketLink(context, huaweiLink, huaweiLink);
            }
		} else {
			String marketUrl;
			String baseWebLookupUrl;
			String appPackageName = "market://" + nodeId;
			if (nodeId.startsWith("details?") || nodeId.startsWith("developer?")) {
				baseWebLookupUrl = "http://play.google.com/store/apps/";
            } else if (nodeId.startsWith("dev?")) {
				baseWebLookupUrl = "https://play.google.com/store/apps/";
            } else {
				baseWebLookupUrl = "http://play.google.com/store/";
            }

			marketUrl = baseWebLookupUrl + nodeId;
			MarketLinkHelper.openMarketLink(context, appPackageName, marketUrl);
		}
	}
}

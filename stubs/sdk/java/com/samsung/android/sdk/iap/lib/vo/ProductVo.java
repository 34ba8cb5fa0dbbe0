// Stand-in for the Samsung IAP SDK (a billing service): a product's details, passed through unread.
package com.samsung.android.sdk.iap.lib.vo;

public class ProductVo {
}

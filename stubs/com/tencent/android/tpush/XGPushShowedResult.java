// Stand-in for the XG push SDK (not served by any registry): a shown notification; the app reads
// nothing of it.
package com.tencent.android.tpush;

public class XGPushShowedResult {
}

/*
 * Subclass with no members of its own, taking all behaviour from EntryActivity.
 */
package com.dalmevex.mall.employer.wxapi;

public class WXPayEntryActivity extends EntryActivity {

}

/*
 * Payment callbacks; each gets an order string plus extra text or a message.
 */
package com.mitetor;

public interface ULUPayListenter {
    void onPaySuccess(String cpOrder, String extra);

    void onPayFail(String cpOrder, String msg);
}

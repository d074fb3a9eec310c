/*
 * Callbacks carrying the SkuDetails list or a failure message.
 */
package com.mitetor;

import com.mitetor.googlepay.SkuDetails;

import java.util.List;

public interface ULUQueryProductListener {
    void onQuerySuccess(List<SkuDetails> details);

    void onQueryFail(String msg);
}

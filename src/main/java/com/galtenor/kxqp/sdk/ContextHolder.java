/*
 * Declares a holder class whose single private final Context field is fixed at null.
 */
package com.galtenor.kxqp.sdk;

import android.content.Context;

public final class ContextHolder {

    private final Context context = null;

}

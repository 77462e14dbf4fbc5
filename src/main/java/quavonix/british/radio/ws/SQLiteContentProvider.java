/*
 * Abstract ContentProvider base that only declares a Boolean flag kept separately for each thread
 * through ThreadLocal.
 */
package quavonix.british.radio.ws;

import android.content.ContentProvider;

abstract public class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<>();
}

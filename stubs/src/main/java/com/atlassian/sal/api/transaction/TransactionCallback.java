// Stand-in for the host's TransactionCallback type, with only the members the plug-in uses.
package com.atlassian.sal.api.transaction;

@FunctionalInterface
public interface TransactionCallback<T> {
    T doInTransaction();
}

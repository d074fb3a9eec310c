/*
 * Declares the five calls of the billing service and gives two ways to reach it: Stub.asInterface
 * hands back the service object itself when it lives in this process, and otherwise wraps the
 * binder in a Proxy. Proxy writes each call into a Parcel in the layout the service reads, sends
 * it with a transaction code set by the call's position in the interface, and reads back the
 * single int or Bundle the service answers. Each call blocks until the other side replies, and may
 * throw RemoteException when that side fails or is gone.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Google Play's in-app billing service, version 3, as its published AIDL declares it, written out by hand
 * because this build has no AIDL compiler. Stub is the service's side; Proxy calls a service in another
 * process.
 */
public interface IInAppBillingService extends IInterface {
    /**
     * Answers the service's response code; IabHelper treats 0 as supported and any other value as
     * unavailable.
     */
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    /**
     * skusBundle carries the product ids under ITEM_ID_LIST; the answer holds a response code and
     * the details as JSON strings.
     */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    /**
     * On success the answered Bundle holds a PendingIntent under BUY_INTENT that opens the
     * purchase screen.
     */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    /**
     * Pass null as continuationToken for the first page, then the token each answer gives, until
     * it comes back empty.
     */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface on its binder within
            // the same process finds it and asInterface needs no Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        public static IInAppBillingService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // A binder from this process answers with the service object itself; a binder from
            // another process answers null and is wrapped in a Proxy.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IInAppBillingService ? (IInAppBillingService) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /**
     * Calls the service through its binder, with the AIDL's transaction codes in declaration order.
     */
    class Proxy implements IInAppBillingService {
        private final IBinder remote;

        Proxy(IBinder remote) {
            this.remote = remote;
        }

        @Override
        public IBinder asBinder() {
            return remote;
        }

        /**
         * Layout: interface token, API version, package name, then each extra argument in order, a
         * Bundle as the int 1 followed by its contents and anything else as a string. On success
         * the reply is returned still open and the caller must recycle it. Example:
         * getBuyIntent(3, pkg, sku, type, payload) writes token, 3, pkg, sku, type, payload.
         */
        private Parcel call(int code, int apiVersion, String packageName, Object... args) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(Stub.DESCRIPTOR);
                data.writeInt(apiVersion);
                data.writeString(packageName);
                for (Object arg : args) {
                    if (arg instanceof Bundle) {
                        data.writeInt(1);
                        ((Bundle) arg).writeToParcel(data, 0);
                    } else {
                        data.writeString((String) arg);
                    }
                }
                // Flags 0 make this a blocking call that waits for the reply.
                remote.transact(code, data, reply, 0);
                // Rethrows here any exception the service wrote into the reply, before any result
                // is read.
                reply.readException();
                return reply;
            } catch (RemoteException | RuntimeException e) {
                // The reply is recycled here only because no caller will read it; data is recycled
                // on every path by the finally block.
                reply.recycle();
                throw e;
            } finally {
                data.recycle();
            }
        }

        /**
         * Recycles the reply even when the read throws.
         */
        private static int readInt(Parcel reply) {
            try {
                return reply.readInt();
            } finally {
                reply.recycle();
            }
        }

        private static Bundle readBundle(Parcel reply) {
            try {
                // A leading 0 marks a null Bundle; any other marker is followed by the Bundle's
                // contents.
                return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
            } finally {
                reply.recycle();
            }
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException {
            // The code is FIRST_CALL_TRANSACTION plus the call's index in the interface counted
            // from 0, so isBillingSupported is +0 and consumePurchase +4; the pairing must match
            // the service's.
            return readInt(call(IBinder.FIRST_CALL_TRANSACTION, apiVersion, packageName, type));
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException {
            return readBundle(call(IBinder.FIRST_CALL_TRANSACTION + 1, apiVersion, packageName, type, skusBundle));
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException {
            return readBundle(call(IBinder.FIRST_CALL_TRANSACTION + 2, apiVersion, packageName, sku, type, developerPayload));
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException {
            return readBundle(call(IBinder.FIRST_CALL_TRANSACTION + 3, apiVersion, packageName, type, continuationToken));
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException {
            return readInt(call(IBinder.FIRST_CALL_TRANSACTION + 4, apiVersion, packageName, purchaseToken));
        }
    }
}

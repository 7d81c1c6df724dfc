/*
 * Builds and drives an AdColony ad object purely by reflection, using the class and method handles
 * held by AdColonyStaticWrapper. The constructor creates the ad for a zone id and can pass it
 * through the confirmation and results dialog methods. show() and withListener() then invoke the
 * stored methods on that object. If the SDK is not installed or construction throws, adObj stays
 * null and both methods only log "not initialized". withListener bridges the SDK's listener
 * interface to AdColonyAdListenerWrapper through a dynamic proxy.
 */
package com.obrorio.android.adcolony;

import com.obrorio.android.logger.Logger;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

class AdColonyV4VAdWrapper {
    private Logger logger = Logger.getRootLogger().createChildLogger(this);
    /**
     * Null until the constructor succeeds; show and withListener test it before using the method
     * handles.
     */
    private volatile Object adObj;
    private volatile Method showMethod;
    private volatile Class adColonyAdListenerClass;
    private volatile Method adWithListener;

    public AdColonyV4VAdWrapper(AdColonyStaticWrapper staticWrapper, String zoneId, boolean dialogBefore, boolean dialogAfter) {
        logger.d("init");
        logger.v("zoneId", zoneId);
        logger.v("dialogBefore", dialogBefore);
        logger.v("dialogAfter", dialogAfter);

        Object adObjLocal = null;
        if (staticWrapper.isAdColonySdkInstalled()) {
            try {
                // The zone id goes to the SDK class's single-String constructor; if this throws,
                // adObjLocal stays null.
                adObjLocal = staticWrapper.adColonyV4VCAdClass.getConstructor(String.class).newInstance(zoneId);
                showMethod = staticWrapper.adShowMethod;

                adColonyAdListenerClass = staticWrapper.adColonyAdListenerClass;
                adWithListener = staticWrapper.adWithListener;

                if (dialogBefore) {
                    // Each dialog method returns the ad object to use next, so its result replaces
                    // adObjLocal rather than being discarded.
                    adObjLocal = staticWrapper.adWithConfirmationDialogMethod.invoke(adObjLocal);
                }

                if (dialogAfter) {
                    adObjLocal = staticWrapper.adWithResultsDialogMethod.invoke(adObjLocal);
                }
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
            // Assigned after all steps, so if a dialog call throws, the object from the last
            // successful step is kept.
            adObj = adObjLocal;
        } else {
            logger.v("not installed");
        }
    }

    public void show() {
        logger.d("show");
        if (adObj == null) {
            logger.e("not initialized");
        } else {
            try {
                showMethod.invoke(adObj);
            } catch (IllegalAccessException e) {
                logger.e(e);
            } catch (InvocationTargetException e) {
                logger.e(e);
            }
        }
    }

    public AdColonyV4VAdWrapper withListener(final AdColonyAdListenerWrapper listener) {
        logger.d("withListener");
        if (adObj == null) {
            logger.e("not initialized");
        } else {
            // A proxy is used because the SDK listener interface is only known at runtime as a
            // Class, with no compile-time type to implement.
            Object listenerImpl = Proxy.newProxyInstance(
                    adColonyAdListenerClass.getClassLoader(),
                    new Class[] {adColonyAdListenerClass},
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            // Calls are matched by method name only, and each one is reported with
                            // this wrapper rather than the SDK ad; any other name falls through to
                            // return null.
                            if (method.getName().equals("onAdColonyAdStarted")) {
                                listener.onAdColonyAdStarted(AdColonyV4VAdWrapper.this);
                            } else if (method.getName().equals("onAdColonyAdAttemptFinished")) {
                                listener.onAdColonyAdAttemptFinished(AdColonyV4VAdWrapper.this);
                            }
                            return null;
                        }
                    }
            );

            try {
                adWithListener.invoke(adObj, listenerImpl);
            } catch (IllegalAccessException e) {
                logger.e(e);
            } catch (InvocationTargetException e) {
                logger.e(e);
            }
        }
        // Returns this even when not initialized, so calls can still be chained.
        return this;
    }
}

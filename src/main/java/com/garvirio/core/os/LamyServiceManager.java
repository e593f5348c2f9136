/*
 * Process-wide client for the core service registered under "lamycoreservice", built on
 * BaseManager for its reconnect and death handling. Each public method first calls checkPrepare,
 * which may look the core service up again, and then forwards its arguments to the remote
 * ILamyServiceManager. When the core service cannot be reached, each method returns false or null.
 * A RemoteException is printed and swallowed, so callers see the same value as when the service is
 * unreachable. init stores the key and secret it is given, and getServiceSecure uses them when its
 * own arguments are empty. The string constants are service names and broadcast action and extra
 * names; nothing in this class reads them.
 */
package com.garvirio.core.os;

import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.garvirio.core.os.utils.ServiceManager;
import com.garvirio.core.utils.LogUtils;

public final class LamyServiceManager extends BaseManager<ILamyServiceManager> {
    public static final String LAMYKEYGUARDMANAGER = "ILamyKeyguardManager";

    public static final String LAMYUSERMANAGER = "ILamyUserManager";

    public static final String LAMYTIMEMANAGER = "ILamyTimeManager";

    public static final String LAMYDECODER = "ILamyDecoder";

    public static final String LAMYCAMERA = "ILamyCamera";

    public static final String LAMYLOGMANAGER = "ILamyLogManager";

    public static final String LAMYAUDIO = "ILamyAudio";

    public static final String LAMYMEDIAPLAY = "ILamyMediaPlay";

    public static final String LAMYMEDIARECORD = "ILamyMediaRecord";

    public static final String LAMYVIDEOENCODER = "ILamyVideoEncoder";

    public static final String LAMYAUDIOENCODER = "ILamyAudioEncoder";

    public static final String LAMYSTATE = "ILamyState";

    public static final String LAMY_TTS_SERVICE = "ILamyTtsManager";

    public static final String LAMY_LIGHT_SERVICE = "ILamyLightService";

    public static final String LAMY_CONFIG_SERVICE = "ILamyConfig";

    public static final String LAMY_EXNETWORK_SERVICE = "ILamyExNetworkManager";

    public static final String LAMY_SOFTAP_SERVICE = "ILamySoftApManager";

    public static final String LAMY_ETHERNET_SERVICE = "ILamyEthernetManager";

    public static final String LAMY_FACEDETECTOR_SERVICE = "IAIFaceDetectorManager";

    public static final String LAMY_KEY_SERVER = "ILamyKeyServer";

    public static final String LAMY_KEY_MANAGER = "ILamyKeyManager";

    public static final String LAMY_FINGERPRINT_SERVICE = "ILamyFingerprintService";

    public static final String LAMY_AI_SERVICE = "ILamyAiService";

    public static final String LAMY_MISC_SERVICE = "ILamyMiscService";

    public static final String LAMY_SONIA_GENERAL_SERVICE = "ILamySoniaGeneral";

    public static final String LAMY_TALK_SERVICE = "ILamyTalkService";

    public static final String LAMY_VOICE_ASSISTANT_SERVICE = "ILamyVoiceAssistantService";

    public static final String LAMY_UPGRADE_SERVER = "ILamyUpgrade";

    public static final String LAMY_SECURITY_SERVICE = "ILamySecurityService";

    public static final String LAMY_PLATFORM_SERVICE = "LamyPlatform";
    public static final String LAMY_PERIPHERAL_SERVICE = "LamyPeripheralService";
    public static final String LAMY_TRANSFER_SERVICE = "ILamyTransferService";
    public static final String LAMY_LOCATION_SERVICE = "ILamyLocationService";

    public static final String ACTION_CORE_SERVICE_CHANGE = "android.lamy.action.core_server_change";

    /**
     * Extra for ACTION_CORE_SERVICE_CHANGE notify.
     */
    public static final String EXTRA_CORE_SERVICE_INFO = "android.lamy.extra.core_server_info";

    public static final String ACTION_CORE_SERVER_INIT = "android.lamy.action.core_server_init";

    private static final String CORE_SERVER_NAME = "lamycoreservice";

    private static final String TAG = "ServiceManager";

    /**
     * Set by init and used as the fallback pair in getServiceSecure; they stay null until init
     * reaches the core service.
     */
    private String sAppKey;
    private String sAppSecret;

    /**
     * The holder class is initialised only on the first getInstance call, and the JVM's
     * class-initialisation rules make that creation happen once across threads.
     */
    private static class SingletonContainer {
        private static LamyServiceManager instance = new LamyServiceManager();
    }

    public static LamyServiceManager getInstance() {
        return SingletonContainer.instance;
    }

    private LamyServiceManager() {
        super(TAG);
        // The connection is tried right away; a failure here schedules no retry, because retries
        // start only from binderDied, so each later public call tries again through checkPrepare.
        checkPrepare();
    }

    @Override
    protected ILamyServiceManager initBinderService() {
        IBinder iBinder = ServiceManager.getService(CORE_SERVER_NAME);
        // Returning null makes checkPrepare report failure; BaseManager also pings the interface
        // it gets back before using it.
        if (iBinder == null || !iBinder.isBinderAlive()) {
            LogUtils.e(TAG, "Can't get : " + CORE_SERVER_NAME);
        } else {
            return ILamyServiceManager.Stub.asInterface(iBinder);
        }
        return null;
    }

    public boolean isCoreServerInit() {
        // Not a pure query: it reconnects when the service is missing or dead, and it reports
        // whether a live service is held afterwards.
        return checkPrepare();
    }

    /**
     * Get API Interface of Plugins service.
     *
     * @param serviceName Services Name
     * @return null if no find the plug in.
     */
    @Deprecated
    public IBinder getService(String serviceName) {
        IBinder ret = null;
        // Returns null both when the core service is unreachable and when the remote call throws,
        // so callers cannot tell these cases apart.
        ILamyServiceManager manager = checkPrepare() ? getBaseManager() : null;
        if (manager != null) {
            try {
                ret = manager.getService(serviceName);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Add a service, if the service interface is exist, it will de replace.
     *
     * @param serviceName Service name.
     * @param service     Service Interface, Can't Null
     * @return success :true ,failed : false
     */
    public boolean addService(String serviceName, IBinder service) {
        boolean ret = false;
        // Returns false when the core service is unreachable, as well as when the remote side
        // refuses.
        ILamyServiceManager manager = checkPrepare() ? getBaseManager() : null;
        if (manager != null) {
            try {
                ret = manager.addService(serviceName, service);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Add a service, if the service interface is exist, it will be replaced.
     *
     * @param serviceName Service name.
     * @param receipt     death receipt
     * @param service     Service Interface, Can't Null
     * @return success :true ,failed : false
     */
    public boolean addService(String serviceName, Intent receipt, IBinder service) {
        boolean ret = false;
        ILamyServiceManager manager = checkPrepare() ? getBaseManager() : null;
        if (manager != null) {
            try {
                // Unlike the two-argument form, this also passes the Intent to the remote side
                // through addServiceExt.
                ret = manager.addServiceExt(serviceName, receipt, service);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    public boolean init(String appKey, String appSecret) {
        boolean ret = false;
        ILamyServiceManager manager = checkPrepare() ? getBaseManager() : null;
        if (manager != null) {
            try {
                // The key and secret are stored before the remote call, so they are kept even if
                // the remote side returns false or throws; they are not stored when the core
                // service is unreachable.
                this.sAppKey = appKey;
                this.sAppSecret = appSecret;
                ret = manager.init(appKey, appSecret);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Get API Interface of Plugins service. should be use init function first.
     *
     * @param serviceName Services Name
     * @return null if no find the plug in.
     */
    public IBinder getServiceSecure(String serviceName, String appKey, String appSecret) {
        IBinder ret = null;
        ILamyServiceManager manager = checkPrepare() ? getBaseManager() : null;
        if (manager != null) {
            try {
                // If either argument is null or empty, both stored values replace them:
                // getServiceSecure("ILamyCamera", "", "x") sends the pair saved by init, not "x".
                if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret)) {
                    ret = manager.getServiceSecure(serviceName, this.sAppKey, this.sAppSecret);
                } else {
                    ret = manager.getServiceSecure(serviceName, appKey, appSecret);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    @Deprecated
    public boolean checkApiLevel(String serviceApi, String thirdAppPackageName, int reqLevel) {
        boolean ret = false;
        ILamyServiceManager manager = checkPrepare() ? getBaseManager() : null;
        if (manager != null) {
            try {
                // Forwards the three arguments as given, with no key or secret.
                ret = manager.checkApiLevel(serviceApi, thirdAppPackageName, reqLevel);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Check server security level
     */
    public boolean checkApiLevelV2(String serviceApi, String thirdAppPackageName, int reqLevel, String appKey, String appSecret) {
        boolean ret = false;
        ILamyServiceManager manager = checkPrepare() ? getBaseManager() : null;
        if (manager != null) {
            try {
                // Unlike getServiceSecure, this has no fallback to the stored pair; the key and
                // secret go to the remote side as given, even if empty.
                ret = manager.checkApiLevelV2(serviceApi, thirdAppPackageName, reqLevel, appKey, appSecret);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Get Services List.
     */
    public String[] listServices(int dumpPriority) {
        // Stays null, not an empty array, when the core service is unreachable or the call throws.
        String[] ret = null;
        ILamyServiceManager manager = checkPrepare() ? getBaseManager() : null;
        if (manager != null) {
            try {
                ret = manager.listServices(dumpPriority);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }
}

package com.zalrenex.maas360sdk.appwrap;

import com.zalrenex.maas360sdk.external.IMaaS360SDKPolicyAutoEnforceInfo;

/**
 * Singleton class which is implementation of auto enforce info interface.
 * This implementation returns true for all the policies indicating all policies must be
 * auto enforced.
 *
 */
public class MaaS360AppWrapPolicyAutoEnforceInfo
        implements IMaaS360SDKPolicyAutoEnforceInfo {


    /**
     * Created eagerly. It holds no state, so one instance serves every caller.
     */
    private static final MaaS360AppWrapPolicyAutoEnforceInfo sharedInstance
            = new MaaS360AppWrapPolicyAutoEnforceInfo();

    public static MaaS360AppWrapPolicyAutoEnforceInfo getInstance() {
        return sharedInstance;
    }



    @Override
    public boolean shouldAutoEnforceRestrictCopyPaste() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean shouldAutoEnforceRestrictScreenshot() {
        return true;
    }

    /**
     * Like every method in this class, this always returns true, so gateway enforcement is never
     * left to the app.
     */
    public boolean shouldAutoEnforceEnterpriseGateway() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean shouldAutoEnforceSelectiveWipe() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean shouldAutoEnforceRestrictExport() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean shouldAutoEnforceSSO() {
        return true;
    }
}

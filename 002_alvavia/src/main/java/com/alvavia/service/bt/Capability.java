package com.alvavia.service.bt;

import com.alvavia.common.enums.EnumLookup;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Optional;

public enum Capability {

    SUPPORT_FEATURES("supportFeatures"),
    USER_CONSOLIDATION_VIA_GLOBAL_FUNC("userConsolidationViaGlobalFunc"),
    IDENTITY_CERTIFICATE_DISTRIBUTION("identityCertificateDistribution"),
    SUPPORT_RADIUS_ULP_USER_ID_PROVISIONING("supportRadiusULPUserIdProvisioning"),
    SUPPORT_WG_ULP_USER_ID_PROVISIONING("supportWgULPUserIdProvisioning");


    private final String featureName;

    Capability(String value) {
        this.featureName = value;
    }

    /**
     * Serialized JSON uses the feature name, not the constant name, so renaming a string changes
     * the wire format.
     */
    @Override
    @JsonValue
    public String toString() {
        return this.featureName;
    }

    /**
     * Callers get an Optional rather than a bare constant. Jackson takes no factory that returns
     * another type than the enum, so it reads a capability through the feature name toString gives.
     */
    @JsonCreator
    public static Optional<Capability> fromValue(String text) {
        return EnumLookup.fromString(Capability.class, text);
    }

}

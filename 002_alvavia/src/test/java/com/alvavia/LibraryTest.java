/*
 * Checks the library through its public entry points: the mapping from reason to error code, how
 * Capability and the reports pass through Jackson, that AccessGrant keeps the lists it is given,
 * and that BtConfig brings BtServiceConfiguration into a Spring context. One ObjectMapper with
 * default settings serves all the JSON tests.
 */
package com.alvavia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alvavia.identity.entity.model.Group;
import com.alvavia.identity.entity.model.User;
import com.alvavia.service.av.network.error.NetworkErrorCode;
import com.alvavia.service.bt.AccessGrant;
import com.alvavia.service.bt.BtConfig;
import com.alvavia.service.bt.BtServiceConfiguration;
import com.alvavia.service.bt.Capability;
import com.alvavia.service.domain.network.validation.NetworkValidation.Reason;
import com.alvavia.stats.health.HealthStatsReport;
import com.alvavia.stats.health.PeriodsReport;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class LibraryTest {
    private final ObjectMapper json = new ObjectMapper();

    @Test
    void reasonGivesItsErrorCode() {
        // A reason with the same name maps directly, while IP_SUBNET_INVALID maps to a code with a
        // different name; a null reason throws NullPointerException.
        assertEquals(NetworkErrorCode.IPV4_SUBNET_OVERLAPPED, NetworkErrorCode.fromReason(Reason.IPV4_SUBNET_OVERLAPPED));
        assertEquals(NetworkErrorCode.IPV4_INCORRECT_SUBNET, NetworkErrorCode.fromReason(Reason.IP_SUBNET_INVALID));
        assertThrows(NullPointerException.class, () -> NetworkErrorCode.fromReason(null));
    }

    @Test
    void capabilityTravelsAsItsFeatureName() throws Exception {
        // Jackson writes and reads the feature name, not the constant name. fromValue also accepts
        // only the feature name, so the constant name gives an empty Optional.
        assertEquals("\"supportFeatures\"", json.writeValueAsString(Capability.SUPPORT_FEATURES));
        assertEquals(Capability.SUPPORT_FEATURES, json.readValue("\"supportFeatures\"", Capability.class));
        assertEquals(Optional.of(Capability.SUPPORT_WG_ULP_USER_ID_PROVISIONING),
                Capability.fromValue("supportWgULPUserIdProvisioning"));
        assertEquals(Optional.empty(), Capability.fromValue("SUPPORT_FEATURES"));
    }

    @Test
    void grantKeepsTheListsAsPassed() {
        List<User> users = new ArrayList<>(List.of(new User()));
        List<Group> groups = new ArrayList<>();
        // The group list is changed after create and the grant sees the change, and it hands back
        // the same user list object, so it copies neither list.
        AccessGrant grant = AccessGrant.create(false, users, groups);
        groups.add(new Group());
        assertSame(users, grant.users());
        assertEquals(1, grant.groups().size());
    }

    @Test
    void reportsSerialiseUnderTheirWireNames() throws Exception {
        // Empty reports still write their list fields as empty arrays under those names.
        assertEquals("{\"health_stats\":[]}", json.writeValueAsString(HealthStatsReport.empty()));
        assertEquals("{\"periods\":[]}", json.writeValueAsString(PeriodsReport.builder().build()));
    }

    @Test
    void btConfigImportsTheServiceConfiguration() {
        // try-with-resources closes the context; getBean throws NoSuchBeanDefinitionException if
        // BtConfig did not bring the configuration in.
        try (var context = new AnnotationConfigApplicationContext(BtConfig.class)) {
            assertNotNull(context.getBean(BtServiceConfiguration.class));
        }
    }
}

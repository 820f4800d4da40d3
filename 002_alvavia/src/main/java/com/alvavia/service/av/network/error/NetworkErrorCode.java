/*
 * Defines the network error codes exposed through the shared ErrorCode interface, and converts a
 * NetworkValidation.Reason into one of them. The constants are grouped by topic: general network
 * limits, IPv4 honeypot, VLAN and DHCP guard, IPv4 subnets, the DHCP server, IPv6 subnets, DHCPv6,
 * prefix delegation, router advertisement and DHCPv6 DNS. fromReason is the one translation point:
 * a validator produces a Reason, and callers pass it here to get the code they expose. Every
 * non-null Reason gets a code, because a Reason with no explicit case falls back to
 * INVALID_TEMPLATE.
 */
package com.alvavia.service.av.network.error;

import com.alvavia.service.api.ErrorCode;
import com.alvavia.service.domain.network.validation.NetworkValidation;

/**
 * Declaration order sets each constant's ordinal() and the natural ordering that compareTo uses,
 * so inserting or reordering constants changes both.
 */
public enum NetworkErrorCode implements ErrorCode {
  /**
   * INVALID_TEMPLATE also serves as the fallback that fromReason returns for any Reason it does
   * not list.
   */
  INVALID_TEMPLATE,
  PROVISIONING_ERROR,
  DEFAULT_NETWORK_ALREADY_ORCHESTRATED,

  TOO_MANY_LOCAL_NETWORKS,
  DPI_GROUP_NOT_FOUND,

  IPV4_SUBNET_OCCUPIED_BY_ROUTING_NEXT_HOP_IP,

  /**
   * These codes carry an IPV4_ prefix, but the Reason values that map to them do not
   * (VLAN_ID_CONFLICT becomes IPV4_VLAN_ID_USED). Trace a Reason through the switch instead of
   * matching names.
   */
  IPV4_HONEYPOT_IP_OUT_OF_RANGE,
  IPV4_HONEYPOT_IP_COLLISION_WITH_GATEWAY_ADDRESS,
  IPV4_VLAN_ID_USED,
  IPV4_VLAN_PRIORITY_USED,
  IPV4_VLAN_ID_OUT_OF_RANGE,
  IPV4_VLAN_ENABLED_WITH_NO_ID,
  IPV4_VLAN_ENABLED_ON_DEFAULT_LAN,
  IPV4_DHCP_GUARD_INCORRECT_DHCPD_IP_ADDRESS,
  IPV4_DHCP_GUARD_MAC_WITHOUT_IP_ADDRESS,
  IPV4_DHCP_GUARD_INVALID_DHCPD_MAC_ADDRESS,
  IPV4_DHCP_GUARD_NO_DHCPD_IP_ADDRESSES,

  // subnets
  IPV4_INCORRECT_SUBNET,
  IPV4_SUBNET_OVERLAPPED,
  IPV4_SETTING_SUBNET_OVERLAPPED,
  IPV4_MAGIC_SITE_TO_SITE_VPN_SUBNET_OVERLAPPED,
  IPV4_SITE_TO_SITE_VPN_REMOTE_SUBNET_OVERLAPPED,
  IPV4_IPSEC_TUNNEL_SUBNET_OVERLAPPED,
  IPV4_SD_WAN_SUBNET_OVERLAPPED,
  IPV4_WAN_SUBNET_OVERLAPPED,

  // dhcp server
  IPV4_TOO_MANY_DHCP_LEASES,
  IPV4_INVALID_DHCP_RANGE,
  IPV4_INVALID_DHCP_LEASETIME,
  IPV4_DHCPD_GATEWAY_NOT_IN_SUBNET,
  IPV4_INVALID_DHCPD_UNIFI_CONTROLLER,
  IPV4_INVALID_DHCPD_TIME_OFFSET,
  IPV4_INVALID_DHCPD_WPAD_URL,
  IPV4_INVALID_DHCPD_BOOT_FILENAME,
  IPV4_INVALID_DHCPD_BOOT_SERVER,
  IPV4_INVALID_DHCPD_NTP_IP_ADDRESS,
  IPV4_INVALID_DHCPD_TFTP_SERVER,
  IPV4_DHCPD_SERVER_AND_RELAY_CONFLICT,
  IPV4_INVALID_NETWORK_ISOLATION,
  IPV4_MDNS_NETWORKS_LIMIT_EXCEEDED,
  IPV4_INVALID_VLAN_NETWORK_ASSIGNED,

  IPV4_TOO_MANY_DHCP_SERVERS,
  IPV4_TOO_MANY_NTP_SERVERS,
  IPV4_TOO_MANY_WINS_SERVERS,
  IPV4_TOO_MANY_DNS_SERVERS,
  IPV4_TOO_MANY_DHCP_RELAY_SERVERS,
  IPV4_DHCP_RELAY_SERVERS_MISSING,
  IPV4_DHCP_DNS_IP_LIST_MISSING,
  IPV4_DHCP_NTP_IP_LIST_MISSING,
  IPV4_DHCP_WINS_IP_LIST_MISSING,

  // ipv6 subnets
  IPV6_SUBNET_OVERLAPPED,
  IPV6_INVALID_SUBNET,

  // dhcp6 server
  IPV6_INVALID_DHCP_START,
  IPV6_INVALID_DHCP_STOP,
  IPV6_INVALID_DHCP_RANGE,
  IPV6_INVALID_DHCP_DNS_ADDRESS,
  IPV6_INVALID_DHCP_LEASETIME,
  IPV6_INVALID_SLAAC_PREFIX_LENGTH,
  IPV6_NOT_DEPLOYABLE_SUBNET,

  // ipv6 pd
  IPV6_PD_REQUIRES_GATEWAY,
  IPV6_PD_REQUIRES_ASSIGNED_DHCPV6_WAN,
  IPV6_PD_REQUIRES_SINGLE_DHCPV6_WAN,
  IPV6_PD_REQUIRES_DHCPV6_WAN,
  IPV6_PD_REQUIRES_VALID_PREFIX_ID,
  IPV6_PD_PREFIX_ID_USED,
  IPV6_PD_PREFIX_START_INVALID,
  IPV6_PD_PREFIX_STOP_INVALID,

  // ipv6 ra
  IPV6_RA_PREFERRED_LIFETIME_INVALID,

  // ipv6 dhcp dns
  IPV6_TOO_MANY_DNS_SERVERS,
  IPV6_DHCP_DNS_IP_LIST_MISSING;

  /**
   * Each listed case assigns exactly one constant and breaks, so the result is never null. For
   * example, VLAN_ID_CONFLICT yields IPV4_VLAN_ID_USED. A null reason throws NullPointerException
   * at the switch, as switching on a null enum always does.
   */
  public static NetworkErrorCode fromReason(NetworkValidation.Reason reason) {
    NetworkErrorCode errorCode;
    // In an enum switch, Java requires the case labels to be unqualified Reason constants. Where a
    // label and an assignment share a name, such as IPV4_SUBNET_OVERLAPPED, the label is the
    // Reason value and the assigned name is this enum's constant.
    switch (reason) {
      case NETWORKS_LIMIT_EXCEEDED:
        errorCode = TOO_MANY_LOCAL_NETWORKS;
        break;
      case DPI_GROUP_ID_INVALID:
        errorCode = DPI_GROUP_NOT_FOUND;
        break;
      case IPV4_SUBNET_OCCUPIED_BY_ROUTING_NEXT_HOP_IP:
        errorCode = IPV4_SUBNET_OCCUPIED_BY_ROUTING_NEXT_HOP_IP;
        break;
      case HONEYPOT_IP_OUT_OF_RANGE:
        errorCode = IPV4_HONEYPOT_IP_OUT_OF_RANGE;
        break;
      case HONEYPOT_IP_COLLISION:
        errorCode = IPV4_HONEYPOT_IP_COLLISION_WITH_GATEWAY_ADDRESS;
        break;
      case VLAN_ID_CONFLICT:
        errorCode = IPV4_VLAN_ID_USED;
        break;
      case VLAN_PRIORITY_CONFLICT:
        errorCode = IPV4_VLAN_PRIORITY_USED;
        break;
      case VLAN_ID_OUT_OF_RANGE:
        errorCode = IPV4_VLAN_ID_OUT_OF_RANGE;
        break;
      case VLAN_ENABLED_WITH_NO_ID:
        errorCode = IPV4_VLAN_ENABLED_WITH_NO_ID;
        break;
      case VLAN_ENABLED_ON_DEFAULT_LAN:
        errorCode = IPV4_VLAN_ENABLED_ON_DEFAULT_LAN;
        break;
      case DHCP_GUARD_IP_ADDRESS_INCORRECT:
        errorCode = IPV4_DHCP_GUARD_INCORRECT_DHCPD_IP_ADDRESS;
        break;
      case DHCP_GUARD_IP_ADDRESS_MISSING_FOR_MAC:
        errorCode = IPV4_DHCP_GUARD_MAC_WITHOUT_IP_ADDRESS;
        break;
      case DHCP_GUARD_NO_DHCPD_IP_ADDRESSES:
        errorCode = IPV4_DHCP_GUARD_NO_DHCPD_IP_ADDRESSES;
        break;
      case DHCP_GUARD_MAC_ADDRESS_INVALID:
        errorCode = IPV4_DHCP_GUARD_INVALID_DHCPD_MAC_ADDRESS;
        break;
      // IP_SUBNET_INVALID has no IPv4 prefix yet maps to IPV4_INCORRECT_SUBNET. IPv6 subnet
      // failures arrive as the separate IPV6_INVALID_SUBNET reason further down.
      case IP_SUBNET_INVALID:
        errorCode = IPV4_INCORRECT_SUBNET;
        break;
      case IPV4_SUBNET_OVERLAPPED:
        errorCode = IPV4_SUBNET_OVERLAPPED;
        break;
      // Each overlap reason names what the subnet collides with (settings, site-to-site VPN, IPsec
      // tunnel, SD-WAN, WAN). Each gets its own code, so callers can tell the conflicting source
      // apart instead of seeing only IPV4_SUBNET_OVERLAPPED.
      case IPV4_SUBNET_OVERLAP_WITH_SUBNET_FROM_SETTING:
        errorCode = IPV4_SETTING_SUBNET_OVERLAPPED;
        break;
      case IPV4_SUBNET_OVERLAP_WITH_MAGIC_SITE_TO_SITE_VPN_SUBNET:
        errorCode = IPV4_MAGIC_SITE_TO_SITE_VPN_SUBNET_OVERLAPPED;
        break;
      case IPV4_SUBNET_OVERLAP_WITH_SITE_TO_SITE_VPN_REMOTE_SUBNET:
        errorCode = IPV4_SITE_TO_SITE_VPN_REMOTE_SUBNET_OVERLAPPED;
        break;
      case IPV4_SUBNET_OVERLAP_WITH_SITE_TO_SITE_IPSEC_VPN_TUNNEL_SUBNET:
        errorCode = IPV4_IPSEC_TUNNEL_SUBNET_OVERLAPPED;
        break;
      case IPV4_SUBNET_OVERLAP_WITH_SD_WAN_SUBNET:
        errorCode = IPV4_SD_WAN_SUBNET_OVERLAPPED;
        break;
      case IPV4_SUBNET_OVERLAP_WITH_WAN_SUBNET:
        errorCode = IPV4_WAN_SUBNET_OVERLAPPED;
        break;
      case IPV4_DHCP_LEASES_SIZE_EXCEEDED:
        errorCode = IPV4_TOO_MANY_DHCP_LEASES;
        break;
      case IPV4_DHCP_INVALID_RANGE:
        errorCode = IPV4_INVALID_DHCP_RANGE;
        break;
      case IPV4_INVALID_DHCP_LEASETIME:
        errorCode = IPV4_INVALID_DHCP_LEASETIME;
        break;
      // A gateway IP outside the subnet is reported under the DHCP-server code
      // IPV4_DHCPD_GATEWAY_NOT_IN_SUBNET, not a general subnet code.
      case GATEWAY_IP_OUTSIDE_OF_SUBNET:
        errorCode = IPV4_DHCPD_GATEWAY_NOT_IN_SUBNET;
        break;
      case UNIFI_CONTROLLER_INVALID:
        errorCode = IPV4_INVALID_DHCPD_UNIFI_CONTROLLER;
        break;
      case TIME_OFFSET_INVALID:
        errorCode = IPV4_INVALID_DHCPD_TIME_OFFSET;
        break;
      case WPAD_URL_INVALID:
        errorCode = IPV4_INVALID_DHCPD_WPAD_URL;
        break;
      case BOOT_FILENAME_INVALID:
        errorCode = IPV4_INVALID_DHCPD_BOOT_FILENAME;
        break;
      case BOOT_SERVER_INVALID:
        errorCode = IPV4_INVALID_DHCPD_BOOT_SERVER;
        break;
      case NTP_ADDRESS_INVALID:
        errorCode = IPV4_INVALID_DHCPD_NTP_IP_ADDRESS;
        break;
      case TFTP_SERVER_INVALID:
        errorCode = IPV4_INVALID_DHCPD_TFTP_SERVER;
        break;
      case DHCP_RELAY_AND_SERVER_CONFLICT:
        errorCode = IPV4_DHCPD_SERVER_AND_RELAY_CONFLICT;
        break;
      case NETWORK_ISOLATION_APPLIED_ON_NON_CORPORATE_NETWORK:
        errorCode = IPV4_INVALID_NETWORK_ISOLATION;
        break;
      case MULTICAST_DNS_NETWORKS_LIMIT_EXCEEDED:
        errorCode = IPV4_MDNS_NETWORKS_LIMIT_EXCEEDED;
        break;
      case VIRTUAL_NETWORK_OVERRIDE_NOT_CORPORATE_NETWORK:
        errorCode = IPV4_INVALID_VLAN_NETWORK_ASSIGNED;
        break;
      case IPV6_SUBNET_OVERLAPPED:
        errorCode = IPV6_SUBNET_OVERLAPPED;
        break;
      case IPV6_INVALID_SUBNET:
        errorCode = IPV6_INVALID_SUBNET;
        break;
      case IPV6_INVALID_DHCP_START:
        errorCode = IPV6_INVALID_DHCP_START;
        break;
      case IPV6_INVALID_DHCP_STOP:
        errorCode = IPV6_INVALID_DHCP_STOP;
        break;
      case IPV6_DHCPV6_INVALID_RANGE:
        errorCode = IPV6_INVALID_DHCP_RANGE;
        break;
      case IPV6_INVALID_DHCP_DNS_ADDRESS:
        errorCode = IPV6_INVALID_DHCP_DNS_ADDRESS;
        break;
      case IPV6_INVALID_DHCP_LEASETIME:
        errorCode = IPV6_INVALID_DHCP_LEASETIME;
        break;
      case IPV6_SLAAC_PREFIX_INVALID_LENGTH:
        errorCode = IPV6_INVALID_SLAAC_PREFIX_LENGTH;
        break;
      case IPV6_SUBNET_NOT_DEPLOYABLE:
        errorCode = IPV6_NOT_DEPLOYABLE_SUBNET;
        break;
      // The prefix-delegation reasons describe the failing gateway or WAN state, while the codes
      // name what delegation requires. For example, IPV6_MULTIPLE_PD_INTERFACES becomes
      // IPV6_PD_REQUIRES_SINGLE_DHCPV6_WAN, and IPV6_NON_PD_ENABLED_WAN becomes
      // IPV6_PD_REQUIRES_DHCPV6_WAN.
      case IPV6_PD_NO_ACTIVE_GATEWAY:
        errorCode = IPV6_PD_REQUIRES_GATEWAY;
        break;
      case IPV6_NON_PD_INTERFACE_ASSIGNED:
        errorCode = IPV6_PD_REQUIRES_ASSIGNED_DHCPV6_WAN;
        break;
      case IPV6_MULTIPLE_PD_INTERFACES:
        errorCode = IPV6_PD_REQUIRES_SINGLE_DHCPV6_WAN;
        break;
      case IPV6_NON_PD_ENABLED_WAN:
        errorCode = IPV6_PD_REQUIRES_DHCPV6_WAN;
        break;
      // An invalid prefix ID and a duplicated one get different codes:
      // IPV6_PD_REQUIRES_VALID_PREFIX_ID for the first and IPV6_PD_PREFIX_ID_USED for the second.
      case IPV6_INVALID_PD_PREFIX_ID:
        errorCode = IPV6_PD_REQUIRES_VALID_PREFIX_ID;
        break;
      case IPV6_DUPLICATED_PD_PREFIX_ID:
        errorCode = IPV6_PD_PREFIX_ID_USED;
        break;
      case IPV6_INVALID_PD_PREFIX_START:
        errorCode = IPV6_PD_PREFIX_START_INVALID;
        break;
      case IPV6_INVALID_PD_PREFIX_STOP:
        errorCode = IPV6_PD_PREFIX_STOP_INVALID;
        break;
      // The router-advertisement reason mentions only a lifetime, but it maps to the code that
      // names the preferred lifetime.
      case ROUTER_ADVERTISEMENT_INVALID_LIFETIME:
        errorCode = IPV6_RA_PREFERRED_LIFETIME_INVALID;
        break;
      // Any Reason without a case above, including one added to NetworkValidation.Reason without a
      // matching case here, yields INVALID_TEMPLATE rather than an exception. An unmapped reason
      // therefore shows up only as this generic code.
      default:
        errorCode = INVALID_TEMPLATE;
        break;
    }
    return errorCode;
  }
}

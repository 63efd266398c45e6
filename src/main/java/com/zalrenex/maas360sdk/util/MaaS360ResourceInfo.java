package com.zalrenex.maas360sdk.util;

/**
 * Describes a resource for which MaaS360SDK.generateKeyForResource generates a key.
 */
public class MaaS360ResourceInfo {
}

// Stand-in for the framework's operation-log business types.
package com.af.v4.system.common.log.enums;

public enum BusinessType {
    IMPORT
}

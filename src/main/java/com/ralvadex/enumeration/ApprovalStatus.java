/*
 * Approval states approved, rejected and pending. As a subtype of EntityStatus, they fit anywhere
 * an EntityStatus is expected.
 */
package com.ralvadex.enumeration;

public class ApprovalStatus extends EntityStatus {

    public static final ApprovalStatus APPROVED = new ApprovalStatus("approved");
    public static final ApprovalStatus REJECTED = new ApprovalStatus("rejected");
    public static final ApprovalStatus PENDING = new ApprovalStatus("pending");

    private static final ApprovalStatus[] values = {
            APPROVED,
            REJECTED,
            PENDING
    };

    protected ApprovalStatus(String value) {
        super(value);
    }

    /**
     * Hides EntityStatus.valueOf and searches only these three approval values, though its
     * declared return type is EntityStatus.
     */
    public static EntityStatus valueOf(String name) {
        return valueOf(name, values);
    }
}

package com.bravano.vvportal.billing;

import com.bravano.vvportal.entity.Member;

/**
 * Stand-in for the sign-in service, which is not rebuilt here. It signs nobody in; only a test's
 * own call to setMemberForTest gives it a member to return.
 */
public class SignInStandIn {

    private static Member memberForTest;

    /**
     * For tests only.
     */
    public static void setMemberForTest(Member member) {
        memberForTest = member;
    }

    /**
     * Returns the signed-in member, or null.
     */
    public static Member signIn() {
        return memberForTest;
    }
}

package com.galvania.tecordtotext.standin;

/** Test code only: what a paid order would do on the real backend. */
public final class PaidOrder {
    public static void grantVip(String mobile, int vip, String vipexpiretime) {
        synchronized (ServerStandIn.class) {
            for (ServerStandIn.User u : ServerStandIn.users.values()) {
                if (mobile.equals(u.mobile)) {
                    u.vip = vip;
                    u.vipexpiretime = vipexpiretime;
                }
            }
        }
    }
}

/*
 * Declares the custom permission name strings as constants in a nested class, so code can refer to
 * them by field.
 */
package com.dalmevex.mall.employer;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.dalmevex.mall.employer.permission.C2D_MESSAGE";
        public static final String MESSAGE = "com.dalmevex.mall.employer.push.permission.MESSAGE";
        public static final String MIPUSH_RECEIVE = "com.dalmevex.mall.employer.permission.MIPUSH_RECEIVE";
    }

}

/*
 * Holds the table and column names that DatabaseConnection uses for its CREATE TABLE statements,
 * inserts and queries. Keeping them in one place keeps the schema and the writers in agreement,
 * though the readers still rely on column position.
 */
package com.welvotec.ssid;

import android.provider.BaseColumns;

public class DatabaseContract {
    public static abstract class ActiveDirectoryUser implements BaseColumns {
        public static final String TABLE_NAME = "active_directory_users";
        public static final String ID = "id";
        public static final String USERNAME = "username";
        public static final String AUTHORITY = "authority";
        public static final String ID_TOKEN = "id_token";
        public static final String TENANT_ID = "tenant_id";
    }

    public static abstract class SystemUser implements BaseColumns{
        public static final String TABLE_NAME = "system_user";
        public static final String ID = "id";
        public static final String USERNAME = "username";
        /**
         * This column holds hashPassword's salt:hash string, not the password itself.
         */
        public static final String PASSWORD = "password";
        public static final String NAME = "name";
        public static final String IS_SYSTEM_USER = "is_system_user";
    }
}

/*
 * Keeps two SQLite tables on the device: one for the Active Directory account that passed server
 * verification, and one for a local system user. Model objects are written to and read from these
 * tables. onCreate builds both tables from the names in DatabaseContract, and onUpgrade drops and
 * rebuilds them. The readers map columns by position, so they depend on the column order fixed in
 * onCreate. System user passwords go through hashPassword before storage, and passwordMatches
 * recomputes that hash to check typed input.
 */
package com.welvotec.ssid;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;
import android.util.Log;

import com.welvotec.ssid.model.ActiveDirectoryUser;
import com.welvotec.ssid.model.SystemUser;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class DatabaseConnection extends SQLiteOpenHelper {
    ArrayList<String> tables = new ArrayList<String>();
    private static final int DATABASE_VERSION = 1;
    private static final String CSEP  = ",";
    private static final String DATABASE_NAME = "ehs_ati_ssid.db";
    Context context;

    /**
     * The helper always opens DATABASE_NAME at DATABASE_VERSION, whatever name and version the
     * caller passes, so a schema change means raising DATABASE_VERSION.
     */
    public DatabaseConnection(Context context,String name ,SQLiteDatabase.CursorFactory factory,  int version) {
        super(context, DATABASE_NAME, factory, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Neither table declares a primary key or unique constraint, so repeated inserts add rows;
        // callers that want a single row empty the table first.
        db.execSQL("CREATE TABLE "+ DatabaseContract.ActiveDirectoryUser.TABLE_NAME +"("+
                DatabaseContract.ActiveDirectoryUser.ID+" TEXT"+CSEP+
                DatabaseContract.ActiveDirectoryUser.USERNAME+" TEXT"+CSEP+
                DatabaseContract.ActiveDirectoryUser.AUTHORITY+" TEXT"+CSEP+
                DatabaseContract.ActiveDirectoryUser.ID_TOKEN+" TEXT"+CSEP+
                DatabaseContract.ActiveDirectoryUser.TENANT_ID+" TEXT)");
        db.execSQL("CREATE TABLE "+ DatabaseContract.SystemUser.TABLE_NAME +"("+
                DatabaseContract.SystemUser.ID+" INTEGER"+CSEP+
                DatabaseContract.SystemUser.USERNAME+" TEXT"+CSEP+
                DatabaseContract.SystemUser.PASSWORD+" TEXT"+CSEP+
                DatabaseContract.SystemUser.NAME+" TEXT"+CSEP+
                DatabaseContract.SystemUser.IS_SYSTEM_USER+" TEXT)");
    }

    /**
     * Any version change recreates both tables empty, so stored users are lost and ADLoginActivity
     * falls back to a fresh sign-in.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS "+ DatabaseContract.ActiveDirectoryUser.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS "+ DatabaseContract.SystemUser.TABLE_NAME);

        onCreate(db);
    }

    /**
     * Deletes every row but keeps the table. The argument must name an existing table; otherwise
     * execSQL throws, the stack trace is printed and false comes back.
     */
    public boolean emptyTable (String table){
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("delete from "+table);
            return true;
        }catch (Exception e){
            e.printStackTrace();
            return false;

        }
    }

    public boolean isTableEmpty(String table){
        SQLiteDatabase db = this.getWritableDatabase();
        // count(*) always yields exactly one row, so moveToFirst succeeds and column 0 holds the
        // count; an empty table gives 0 and so true.
        Cursor cursor = db.rawQuery("SELECT count(*) FROM "+table,null);
        cursor.moveToFirst();

        int count = cursor.getInt(0);
        cursor.close();
        return count <= 0;
    }

    /**
     * Insert Active Directory User
     * @param user User Model
     * @return Boolean
     */
    public boolean insertActiveDirectoryUser(ActiveDirectoryUser user){
        ContentValues values = new ContentValues();
        SQLiteDatabase db = this.getWritableDatabase();

        Log.d("insert","AD User details when inserting" +
                "\nID: "+user.getId()+
                "\nUsername: "+user.getUsername()+
                "\nAuthority: "+user.getAuthority()+
                "\nTenant ID: "+user.getTenantId()
        );

        // True means no step threw; the row id that insert returns is not checked. The database is
        // closed afterwards, and the next call reopens it through getWritableDatabase.
        try {
            values.put(DatabaseContract.ActiveDirectoryUser.ID, user.getId());
            values.put(DatabaseContract.ActiveDirectoryUser.USERNAME, user.getUsername());
            values.put(DatabaseContract.ActiveDirectoryUser.AUTHORITY, user.getAuthority());
            values.put(DatabaseContract.ActiveDirectoryUser.ID_TOKEN, user.getIdToken());
            values.put(DatabaseContract.ActiveDirectoryUser.TENANT_ID, user.getTenantId());

            db.insert(DatabaseContract.ActiveDirectoryUser.TABLE_NAME, null, values);
            db.close();

            return true;
        }catch (Exception e){
            Log.e("catch","Inserting AD User catch error: "+e.getMessage());
            return false;
        }
    }

    /**
     * Retrieve SQLite Active Directory User
     * @return ActiveDirectoryUser Model
     */
    public ActiveDirectoryUser getActiveDirectoryUserCredentials(){
        ActiveDirectoryUser user = null;

        SQLiteDatabase db = this.getWritableDatabase();

        // Only the first row is read, and null comes back for an empty table; indices 0 to 4
        // follow the onCreate order id, username, authority, id_token, tenant_id.
        Cursor cursor = db.rawQuery("SELECT * FROM "+DatabaseContract.ActiveDirectoryUser.TABLE_NAME,null);
        ActiveDirectoryUser credentials = new ActiveDirectoryUser();
        if (cursor.moveToFirst()){
            cursor.moveToFirst();

            credentials.setId(cursor.getString(0));
            credentials.setUsername(cursor.getString(1));
            credentials.setAuthority(cursor.getString(2));
            credentials.setIdToken(cursor.getString(3));
            credentials.setTenantId(cursor.getString(4));

            user = credentials;
        }
        cursor.close();
        db.close();

        return user;
    }

    public boolean insertSystemUser(SystemUser user){
        ContentValues values = new ContentValues();
        SQLiteDatabase db = this.getWritableDatabase();

        Log.d("insert","System User details when inserting" +
                "\nID: "+user.getId()+
                "\nUsername: "+user.getUsername()+
                "\nName: "+user.getName()+
                "\nIs System User: "+user.getIsSystemUser()
        );

        try {
            values.put(DatabaseContract.SystemUser.ID, user.getId());
            values.put(DatabaseContract.SystemUser.USERNAME, user.getUsername());
            // A fresh random salt is made on each insert, so the stored value is a salt:hash
            // string, never the typed text.
            values.put(DatabaseContract.SystemUser.PASSWORD, hashPassword(user.getPassword(), null));
            values.put(DatabaseContract.SystemUser.NAME, user.getName());
            values.put(DatabaseContract.SystemUser.IS_SYSTEM_USER, user.getIsSystemUser());

            db.insert(DatabaseContract.SystemUser.TABLE_NAME, null, values);
            db.close();

            return true;
        }catch (Exception e){
            Log.e("catch","Inserting System User catch error: "+e.getMessage());
            return false;
        }
    }

    public SystemUser getSystemUserCredentials(){
        SystemUser user = null;

        SQLiteDatabase db = this.getWritableDatabase();

        // As with the Active Directory reader, only the first row counts and null means the table
        // is empty. The password field returned holds the stored salt:hash string, so check typed
        // input with passwordMatches, not equals.
        Cursor cursor = db.rawQuery("SELECT * FROM "+ DatabaseContract.SystemUser.TABLE_NAME,null);
        SystemUser credentials = new SystemUser();

        if (cursor.moveToFirst()){
            cursor.moveToFirst();

            credentials.setId(cursor.getInt(0));
            credentials.setUsername(cursor.getString(1));
            credentials.setPassword(cursor.getString(2));
            credentials.setName(cursor.getString(3));
            credentials.setIsSystemUser(cursor.getString(4));

            user = credentials;

        }
        cursor.close();
        db.close();

        return user;
    }

    /**
     * Salted hash of a password, stored in its place so that the password itself is not kept
     * @param password Password as typed
     * @param salt Salt of a stored hash, or null for a new one
     * @return String "salt:hash" in Base64
     */
    public static String hashPassword(String password, byte[] salt) {
        try {
            // A null salt gets 16 random bytes. A 256-bit PBKDF2 key is 32 bytes, and NO_WRAP
            // Base64 turns 16 bytes into 24 characters and 32 into 44. The result is therefore 24
            // + 1 + 44 = 69 characters, and it is the same every time for the same password and
            // salt.
            if (salt == null) {
                salt = new byte[16];
                new SecureRandom().nextBytes(salt);
            }
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 10000, 256);
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
            return Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // The exception is rethrown unchecked; insertSystemUser catches it and returns false.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Checks a typed password against a stored hash
     * @param password Password as typed
     * @param storedHash Hash from hashPassword
     * @return Boolean
     */
    public static boolean passwordMatches(String password, String storedHash) {
        // Base64 output never contains ':', so the part before it is the salt exactly as stored.
        // Rehashing the typed password with that salt and comparing whole strings checks both
        // parts.
        byte[] salt = Base64.decode(storedHash.split(":")[0], Base64.NO_WRAP);
        return hashPassword(password, salt).equals(storedHash);
    }
}

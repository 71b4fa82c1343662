/*
 * Provides storage helpers whose behaviour depends on what holder contains. loadVinDatabase treats
 * holder as a directory path, getDatabase and the reference methods treat it as a DbOpenHelper,
 * and sendMessage treats it as a Messenger. A holder of any other type makes those casts throw
 * ClassCastException. The database field caches the open SQLiteDatabase between calls.
 */
package app.mireza;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import com.draronex.appcore.localvin.VINDatabase;
import com.draronex.appcore.localvin.VinFileFilter;

import app.db.CdsReference;
import app.db.DbOpenHelper;
import app.files.FileUtils;
import R.StringHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public final class MireZa
{
    /**
    * 按用途存放路径、数据库帮助类或 Messenger
    */
    public Object holder;
    /**
     * Caches the database returned by getDatabase; it is replaced when it is null or closed.
     */
    public Object database;

    /**
     * Deletes any existing file, creates the parent folders, then copies the stream in 4 KiB
     * chunks. It returns savepath on success and null on an IO error. The input stream is left
     * open.
     */
    public static String copyToFile(InputStream is, String savepath)
    {
        File file = new File(savepath);
        if(file.exists())
        {
            file.delete();
        }
        FileUtils.createFileWithParents(file);

        FileOutputStream fos = null;
        try
        {
            fos = new FileOutputStream(file);
            byte[] buffer = new byte[4 * 1024];
            int read;
            while ((read = is.read(buffer, 0, buffer.length)) > 0)
            {
                fos.write(buffer, 0, read);
            }
            return savepath;
        }
        catch(FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if(fos != null)
            {
                try
                {
                    fos.close();
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public VINDatabase loadVinDatabase()
    {
        VINDatabase vinDatabase = null;
        // After listing, the folder name is read back from result[0]. If it is still empty, no
        // database is built and null is returned.
        String vinPath = (String)holder;
        boolean pathUsable = FileUtils.isPathUsable(vinPath);
        String dbfolder = null;
        if(pathUsable)
        {
            String[] result = new String[]{""};
            File f = new File(vinPath);
            f.listFiles(new VinFileFilter(result, 0));
            if(!TextUtils.isEmpty(result[0]))
            {
                dbfolder = result[0];
            }
        }
        if(!TextUtils.isEmpty(dbfolder))
        {
            String db0 = StringHelper.concatThree(vinPath, "/", dbfolder);
            if(FileUtils.isPathUsable(db0))
            {
                VINDatabase candidate = new VINDatabase();
                candidate.setPath(db0);
                String versionPath = StringHelper.concat(db0, "/version");
                File vf = new File(versionPath);
                String version = FileUtils.readText(vf, "UTF-8");
                // A missing or empty version file rejects the candidate, so the method returns
                // null even when the folder exists.
                if(!TextUtils.isEmpty(version))
                {
                    candidate.setVersion(version);
                    vinDatabase = candidate;
                }
            }
        }
        return vinDatabase;
    }

    /**
     * Reuses the cached handle only while it is still open; otherwise it asks the helper for a
     * writable database and caches that.
     */
    public SQLiteDatabase getDatabase()
    {
        SQLiteDatabase current = (SQLiteDatabase)database;
        if(current != null && current.isOpen())
        {
            return (SQLiteDatabase)database;
        }
        else
        {
            DbOpenHelper db = (DbOpenHelper)holder;
            SQLiteDatabase d = db.getWritableDatabase();
            database = d;
            return d;
        }
    }

    /**
     * Writes every reference in one transaction with REPLACE, so a row with the same key is
     * overwritten.
     */
    public void saveReferences(CdsReference[] refs)
    {
        if(refs != null && refs.length > 0)
        {
            Object dbhelper = holder;
            if(dbhelper != null)
            {
                SQLiteDatabase db = getDatabase();
                SQLiteStatement statement = null;
                try
                {
                    statement = db.compileStatement(
                            "REPLACE INTO cds_tab_reference(cds_path,cds_item,cds_ref_value) VALUES(?,?,?);"
                    );
                    db.beginTransaction();
                    try
                    {
                        // bindString throws on a null value. Any exception skips
                        // setTransactionSuccessful, so endTransaction rolls back the whole batch,
                        // and the statement is still closed.
                        for(CdsReference r : refs)
                        {
                            statement.bindString(1, r.path);
                            statement.bindString(2, r.item);
                            statement.bindString(3, r.refValue);

                            statement.executeInsert();
                        }
                        db.setTransactionSuccessful();
                    }
                    finally
                    {
                        db.endTransaction();
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    if(statement != null)
                    {
                        statement.close();
                    }
                }
            }
        }
    }

    /**
     * An empty or null path returns an empty map without touching the database. If an item appears
     * twice, the later row overwrites the earlier one.
     */
    public HashMap<String, String> loadReferences(String path)
    {
        HashMap<String, String> data = new HashMap<>();
        if(TextUtils.isEmpty(path))
        {
            return data;
        }
        SQLiteDatabase db = getDatabase();
        try
        {
            String sql = "SELECT cds_item,cds_ref_value FROM cds_tab_reference WHERE cds_path=?;";
            String[] args = new String[]{path};
            Cursor cursor = db.rawQuery(sql, args);
            while(cursor.moveToNext())
            {
                int column = 0;
                String cds_item = cursor.getString(column ++);
                String cds_ref_value = cursor.getString(column ++);
                data.put(cds_item, cds_ref_value);
            }
            cursor.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
        }
        return data;
    }

    /**
     * COUNT(1) yields exactly one row. The method returns 0 if the query fails.
     */
    public int countReferences(String path)
    {
        int count = 0;
        SQLiteDatabase db = getDatabase();
        try
        {
            String sql = "SELECT COUNT(1) FROM cds_tab_reference WHERE cds_path=?";
            String[] args = new String[]{path};
            Cursor c = db.rawQuery(sql, args);
            if(c.moveToNext())
            {
                count = c.getInt(0);
            }
            c.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
        }
        return count;
    }

    /**
     * arg1 is always 1, and replyTo lets the receiving side answer the given client.
     */
    public void sendMessage(int what, Bundle data, Messenger client)
    throws RemoteException
    {
        Message msg = Message.obtain();
        msg.what = what;
        msg.arg1 = 1;
        msg.setData(data);
        msg.replyTo = client;
        Messenger start = (Messenger)holder;
        start.send(msg);
    }
}

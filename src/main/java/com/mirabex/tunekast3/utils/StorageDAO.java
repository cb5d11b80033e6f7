/*
 * Writes Java-serialized objects into the app's private files directory and reads them back. A
 * file's name is the class name, an underscore and param's string form, so one class and param
 * always map to one file, and a later store replaces the earlier one. Both methods hold the
 * instance lock, so this object never reads a file while it writes one.
 */
package com.mirabex.tunekast3.utils;

import android.app.Application;

import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Stores model objects in the app's files, one file for each class and parameter, and restores
 * them; nothing stored gives null.
 */
@Singleton
public class StorageDAO {

    @Inject
    private Application application;

    private File getFile(Class<?> type, Object param) {
        // A class named a.B with param 3 maps to file "a.B_3"; a null param becomes "a.B_null".
        return new File(application.getFilesDir(), type.getName() + "_" + param);
    }

    public synchronized void storeDataWithParam(Serializable data, Object param) {
        // The file is named by the runtime class of data, so a restore must pass that exact class,
        // not a supertype.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(getFile(data.getClass(), param)))) {
            out.writeObject(data);
        } catch (IOException e) {
            LogFactory.get().e(StorageDAO.class, "Can't store " + data.getClass().getName(), e);
        }
    }

    public synchronized Object restoreDataWithParam(Class<?> type, Object param) {
        File file = getFile(type, param);
        if (!file.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            // The object comes back as stored, unchecked against type; the caller casts it.
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            LogFactory.get().e(StorageDAO.class, "Can't restore " + type.getName(), e);
            // An unreadable file gives null, just like a missing one.
            return null;
        }
    }
}

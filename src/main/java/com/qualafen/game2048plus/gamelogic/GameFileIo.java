/*
 * Writes one object graph to a file with Java serialization and reads it back. The caller casts
 * the object it loads.
 */
package com.qualafen.game2048plus.gamelogic;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Saves and loads objects with Java serialization.
 */
public class GameFileIo {

    public static void save(Object object, File file) throws IOException {
        // try-with-resources closes the stream, and with it the file, even when writing throws.
        // The IOException goes on to the caller.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(object);
        }
    }

    public static Object load(File file) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            // A ClassNotFoundException means the file names a class that cannot be found when
            // reading.
            return in.readObject();
        }
    }
}

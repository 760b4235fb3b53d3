/*
 * Replaces a file's contents by first writing them to a temporary file in the target's own
 * directory and then swapping that file in. The three public writeObject overloads differ only in
 * how content is produced: serializing one object, passing an ObjectOutputStream to a callback, or
 * passing a UTF-8 writer to a callback. If producing the content fails, the temporary file is
 * deleted, the exception is rethrown and the target is left untouched. Otherwise update moves or
 * copies the original aside as a backup, puts the new file in place, and tries to restore the
 * backup if that fails.
 */
package com.jalvelio.util.file;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;

import org.apache.log4j.Logger;

public class FileTemplate
{
   private static final Logger log = Logger.getLogger(FileTemplate.class);

   public void writeObject(File target, final Object object)
      throws IOException
   {
      File parentOfTargetFile = target.getParentFile();
      String prefix = createPrefix(target);
      // File.createTempFile rejects prefixes shorter than three characters, which createPrefix
      // prevents; the null suffix yields the default ".tmp" ending.
      File temporaryTargetFile = File.createTempFile(prefix, null, parentOfTargetFile);

      try
      {
         implWriteObject(temporaryTargetFile, object);
      }
      catch(IOException ex)
      {
         // Removes the partly written temporary file so a failed write leaves nothing behind
         // before the original exception propagates.
         tryDelete(temporaryTargetFile);
         throw ex;
      }

      // A false result means the swap failed even after the fallbacks, so the caller gets an
      // IOException instead of silently losing the data.
      if(!update(target, temporaryTargetFile))
      {
         throw new IOException("Failed to update file '" + target.getAbsolutePath() + "'.");
      }
   }

   private void implWriteObject(File target, Object object)
      throws IOException
   {
      try(FileOutputStream fos = new FileOutputStream(target))
      {
         try(ObjectOutputStream os = new ObjectOutputStream(new BufferedOutputStream(fos)))
         {
            os.writeObject(object);
            os.flush();
         }
      }
   }

   public void writeObject(File target, ObjectOutputStreamCallback callback)
      throws Exception
   {
      File parentOfTargetFile = target.getParentFile();
      String prefix = createPrefix(target);
      File temporaryTargetFile = File.createTempFile(prefix, null, parentOfTargetFile);

      try
      {
         implWriteObject(temporaryTargetFile, callback);
      }
      catch(Exception ex)
      {
         tryDelete(temporaryTargetFile);
         throw ex;
      }

      if(!update(target, temporaryTargetFile))
      {
         throw new IOException("Failed to update file '" + target.getAbsolutePath() + "'.");
      }
   }

   private void implWriteObject(File target, ObjectOutputStreamCallback callback)
      throws Exception
   {
      try(FileOutputStream fos = new FileOutputStream(target))
      {
         try(ObjectOutputStream os = new ObjectOutputStream(new BufferedOutputStream(fos)))
         {
            // The callback may write any number of objects; any exception it throws reaches
            // writeObject, which deletes the temporary file.
            callback.write(os);
            os.flush();
         }
      }
   }

   public void writeObject(File target, WriterCallback callback)
      throws Exception
   {
      File parentOfTargetFile = target.getParentFile();
      String prefix = createPrefix(target);
      File temporaryTargetFile = File.createTempFile(prefix, null, parentOfTargetFile);

      try
      {
         implWriteObject(temporaryTargetFile, callback);
      }
      catch(Exception ex)
      {
         tryDelete(temporaryTargetFile);
         throw ex;
      }

      if(!update(target, temporaryTargetFile))
      {
         throw new IOException("Failed to update file '" + target.getAbsolutePath() + "'.");
      }
   }

   private void implWriteObject(File target, WriterCallback callback)
      throws Exception
   {
      try(FileOutputStream fos = new FileOutputStream(target))
      {
         // The charset is fixed to UTF-8 so the file's encoding does not depend on the platform
         // default.
         try(OutputStreamWriter writer = new OutputStreamWriter(new BufferedOutputStream(fos), "UTF-8"))
         {
            callback.write(writer);
            writer.flush();
         }
      }
   }

   private String createPrefix(File file)
   {
      String name = file.getName();
      int extensionIndex = name.lastIndexOf('.');

      // The extension is stripped only when at least three characters precede the dot, for example
      // "data.ser" becomes "data", while "ab.txt" (dot at index 2) is kept whole.
      if(extensionIndex >= 3)
      {
         name = name.substring(0, extensionIndex);
      }

      // Pads short names with underscores up to three characters, for example "x" becomes "x__".
      for(int index = name.length(); index < 3; index++)
      {
         name = name + '_';
      }

      return name;
   }

   /**
    * Returns the backup file, or null when the target does not exist or no backup could be made.
    * After a successful rename the target no longer exists; after a copy it stays in place.
    */
   File tryCreateBackup(File target)
   {
      if(!target.exists())
      {
         return null;
      }

      try
      {
         // NOTE:
         // Create the backup in the same directory to allow
         // a fast renameTo() operation.
         File parentFile = target.getParentFile();
         String prefix = createPrefix(target);
         File temporaryFile = File.createTempFile(prefix, ".bak", parentFile);      

         // createTempFile has already created an empty file, so it is removed to keep renameTo
         // from targeting an existing file.
         tryDelete(temporaryFile);
         if(target.renameTo(temporaryFile))
         {
            return temporaryFile;
         }

         // NOTE:
         // Could not simply rename the target. Copying it
         // and keeping it as a backup.
         log.debug("Copying content of '" + target.getAbsolutePath() + "' to '" + temporaryFile.getAbsolutePath() + "'.");

         try
         {
            FileUtils.copyFile(target, temporaryFile);
            return temporaryFile;
         }
         catch(IOException ex)
         {
            log.warn("Copying '" + target.getAbsolutePath() + "' to '" + temporaryFile.getAbsolutePath() + "' failed.", ex);
         }

         // NOTE:
         // Backup of the target could not be created.
         // Try to delete a temporary file if it was created.
         tryDelete(temporaryFile);
         return null;
      }
      catch(IOException ex)
      {
         log.warn("Failed to create a backup of '" + target.getAbsolutePath() + "'.", ex);
      }

      return null;
   }

   void tryDelete(File file)
   {
      if(!file.exists())
      {
         // NOTE:
         // There is nothing to do.
         return;
      }

      if(!file.delete())
      {
         log.warn("Failed to delete file '" + file.getAbsolutePath() + "'.");
      }
   }

   /**
    * The old file is deleted before the rename, so if both the rename and the copy fail the old
    * file may be gone; update relies on its backup for that case.
    */
   boolean tryOverwrite(File oldFile, File newFile)
   {
      tryDelete(oldFile);

      if(newFile.renameTo(oldFile))
      {
         // NOTE:
         // Write succeeded as newFile was renamed to oldFile.
         return true;
      }

      log.debug("Failed to rename '" + newFile.getAbsolutePath() + "' to '" + oldFile.getAbsolutePath() + "'.");

      // NOTE:
      // Overwriting the old file with the new one failed.
      // Trying a different strategy by copying the new file over the old file.
      try
      {
         // Copying leaves newFile in place, so the caller must delete it afterwards, as update
         // does.
         FileUtils.copyFile(newFile, oldFile);
         return true;
      }
      catch(IOException ex)
      {
         log.warn("Failed to overwrite '" + oldFile.getAbsolutePath() + "' with '" + newFile.getAbsolutePath() + "'.");
      }

      // NOTE:
      // Overwriting the old file with the new one failed completely.
      return false;
   }


   /**
    * The backup must be taken before tryOverwrite, because tryOverwrite deletes the original
    * first.
    */
   boolean update(File original, File updated)
   {
      File backupOfOriginal = tryCreateBackup(original);

      if(tryOverwrite(original, updated))
      {
         // After a rename the updated file no longer exists and this does nothing; after a copy it
         // removes the temporary file.
         tryDelete(updated);

         if(backupOfOriginal != null)
         {
            tryDelete(backupOfOriginal);
         }

         return true;
      }

      // NOTE:
      // Overwriting the target with the updated content
      // failed completely. Removing the update and restoring
      // the backup if any is available.
      tryDelete(updated);

      log.warn("Failed to overwrite target '" + original.getAbsolutePath() + "' with update '" + updated.getAbsolutePath() + "'.");

      if(backupOfOriginal != null)
      {
         log.warn("Restoring backup of target '" + original.getAbsolutePath() + "'.");

         // If the backup is renamed back, the later tryDelete finds nothing; if it is copied back,
         // that call removes the leftover backup.
         if(!tryOverwrite(original, backupOfOriginal))
         {
            log.error("Restoring backup of target '" + original.getAbsolutePath() + "' failed and could be corrupt.");
         }
      }  

      // NOTE:
      // Delete the backup if it is available.
      if(backupOfOriginal != null)
      {
         tryDelete(backupOfOriginal);
      }

      // Returning false makes writeObject throw an IOException for the target.
      return false;
   }
}

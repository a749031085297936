/*
 * An immutable record of one file's modification stamp, content checksum and flag, where -1 marks
 * an unknown stamp or checksum; isStale uses it to judge whether the file changed.
 */
package com.velmetia.obf.codemapping;

import com.velmetia.codegen.util.Checksums;

import org.eclipse.core.resources.IFile;

public class FileStamp
{
   private final long modificationStamp;
   private final long checksum;
   private final boolean flagged;

   public FileStamp(Long modificationStamp, Long checksum, boolean flagged)
   {
      this.modificationStamp = modificationStamp == null ? -1 : modificationStamp.longValue();
      this.checksum = checksum == null ? -1 : checksum.longValue();
      this.flagged = flagged;
   }

   public long getModificationStamp()
   {
      return modificationStamp;
   }

   public long getChecksum()
   {
      return checksum;
   }

   /**
    * Compares the cheap stamp first and computes a checksum only when the stamp is unknown or
    * differs. Example: stamp 7 recorded, file now at 9, checksum unchanged, so not stale.
    */
   public boolean isStale(IFile file)
   {
      if (modificationStamp == -1)
         return checksumChanged(file);

      final long currentStamp = file.getModificationStamp();
      if (modificationStamp != currentStamp)
         return checksumChanged(file);
      return false;
   }

   private boolean checksumChanged(IFile file)
   {
      // An unknown checksum cannot prove the file unchanged, so the file counts as stale.
      if (checksum == -1)
         return true;

      final long currentChecksum = Checksums.fileChecksum(file);
      if (checksum == currentChecksum)
         return false;

      return true;
   }

   public boolean isFlagged()
   {
      return flagged;
   }

   public char getFlagChar()
   {
      return isFlagged() ? '1' : '0';
   }

   /**
    * Only the exact string "1" gives true, matching getFlagChar; null or any other text gives
    * false.
    */
   public static boolean parseFlag(String value)
   {
      return "1".equals(value) ? Boolean.TRUE : Boolean.FALSE;
   }

}

/*
 * Keeps, for one UML package, an insertion-ordered record of associated source files, each with a
 * modification stamp, checksum and flag, and stores it as a string annotation on the package.
 * Callers add records through recordFile, snapshotFile or putStamp, all of which end in
 * putFileStamp and mark the mapping dirty. save writes only while dirty, either inline or in a
 * background job, and can route the write through TransactionUtils. reconcile compares file-side
 * entries with those parsed from the stored annotation and sets restoreRequired or
 * persistRequired. Map changes are synchronized on the instance, and the writer copies the entries
 * under the same lock.
 */
package com.velmetia.obf.codemapping;

import com.velmetia.codegen.util.Checksums;
import com.velmetia.obf.codegen.core.CodeWritingManager;
import com.velmetia.obf.codegen.core.CodegenPlugin;
import com.velmetia.emf.util.UmlLabUtil;
import com.velmetia.emf.util.BundleJob;
import com.velmetia.editing.TransactionUtils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.uml2.uml.Package;

public class CodeModelMapping
{
   /**
    * In the serialized form, ENTRY_SEPARATOR follows the path and also each checksum/flag pair,
    * while this separator goes between the checksum and the flag character.
    */
   public static final String PATH_SEPARATOR = "/";
   public static final String ENTRY_SEPARATOR = ";";
   @Deprecated
   public static final String LEGACY_SEPARATOR = ":";
   private static final String JOB_NAME = "Persist Code-Model-Mapping";
   @Deprecated
   public static final String ROUND_TRIP_INFO_TYPE = "com.velmetia.codegen.RoundTripInformation";
   private static final String ASSOCIATED_SOURCE_CODE_KEY = "AssociatedSourceCode";
   private final Package umlPackage;
   private final Map<IFile, FileStamp> fileStamps;
   private boolean restoreRequired;
   private boolean persistRequired;
   /**
    * Set by every stamp change and by clear, but set by removeFile only when a file was actually
    * present; reset after the annotation is written.
    */
   private boolean dirty = false;

   /**
    * CodeModelMappingAdapter creates instances lazily, one for its target package.
    */
   CodeModelMapping(final Package umlPackage)
   {
      this.umlPackage = umlPackage;
      fileStamps = new LinkedHashMap<IFile, FileStamp>();
   }

   /**
    * The view is backed by the live map, so it reflects later changes; writeMappingToModel copies
    * it under the instance lock before iterating.
    */
   public Map<IFile, FileStamp> getFileStamps()
   {
      return Collections.unmodifiableMap(fileStamps);
   }

   public Package getUmlPackage()
   {
      return umlPackage;
   }

   public synchronized void removeFile(final IFile file)
   {
      dirty |= fileStamps.remove(file) != null;
   }

   public void recordFile(final IFile file)
   {
      snapshotFile(file, true);
   }

   /**
    * Reads the file's current workspace modification stamp and content checksum; recordFile is
    * this call with flagged set to true.
    */
   public void snapshotFile(final IFile file, boolean flagged)
   {
      final long modificationStamp = file.getModificationStamp();
      final long checksum = Checksums.fileChecksum(file);
      putStamp(file, Long.valueOf(modificationStamp), Long.valueOf(checksum), flagged);
   }

   public synchronized void putStamp(IFile file, Long modificationStamp, Long checksum, boolean flagged)
   {
      putFileStamp(file, new FileStamp(modificationStamp, checksum, flagged));
   }

   public synchronized void putFileStamp(IFile file, FileStamp stamp)
   {
      dirty = true;
      fileStamps.put(file, stamp);
   }

   public boolean isRestoreRequired()
   {
      return restoreRequired;
   }

   public boolean isPersistRequired()
   {
      return persistRequired;
   }

   /**
    * Does nothing unless something changed since the last write. With async, the write runs later
    * in a long-priority job and this method returns at once; uiThread chooses whether the write
    * goes through TransactionUtils.executeRunnable.
    */
   public void save(boolean async, final boolean uiThread)
   {
      if (!dirty)
         return;

      if (async)
      {
         final Job mappingJob = new BundleJob(CodegenPlugin.getDefault(), JOB_NAME)
         {
            @Override
            protected IStatus run(IProgressMonitor monitor)
            {
               writeMapping(uiThread);
               return Status.OK_STATUS;
            }
         };
         mappingJob.setPriority(Job.LONG);
         mappingJob.schedule();
      }
      else
      {
         writeMapping(uiThread);
      }
   }

   private void writeMapping(boolean uiThread)
   {
      if (uiThread)
      {
         TransactionUtils.executeRunnable(new Runnable()
         {
            public void run()
            {
               writeMappingToModel();
            }
         }, JOB_NAME);
      }
      else
      {
         writeMappingToModel();
      }
   }

   private void writeMappingToModel()
   {
      final Map<IFile, FileStamp> files = getFileStamps();
      // Stays null when no files are recorded, and that null is the value stored in the
      // annotation.
      String mapping = null;
      if (!files.isEmpty())
      {
         final StringBuilder builder = new StringBuilder(500);

         Map.Entry<IFile, FileStamp>[] snapshot;
         synchronized (this)
         {
            // Copies the entries while holding the lock that guards putFileStamp and removeFile,
            // so the loop below works on a stable array.
            snapshot = files.entrySet().toArray(new Map.Entry[files.size()]);
         }

         for (Map.Entry<IFile, FileStamp> entry : snapshot)
         {
            final IFile file = entry.getKey();
            final FileStamp stamp = entry.getValue();

            // Each entry becomes path;checksum/flag; for example, /p/src/A.java with checksum 42
            // and flag set gives "/p/src/A.java;42/1;". An unknown checksum is written as -1.
            builder.append(file.getFullPath().toString());
            builder.append(ENTRY_SEPARATOR);
            builder.append(stamp.getChecksum());
            builder.append(PATH_SEPARATOR);
            builder.append(stamp.getFlagChar());
            builder.append(ENTRY_SEPARATOR);
         }
         mapping = builder.toString();
      }

      UmlLabUtil.findAnnotation(umlPackage, false, "http://ns.ixveza.de/umllab/codegen", ROUND_TRIP_INFO_TYPE,
            ASSOCIATED_SOURCE_CODE_KEY);
      // Replaces the annotation value with the new string; dirty is cleared only if this call
      // returns normally.
      UmlLabUtil.setAnnotation(umlPackage, mapping, "http://ns.ixveza.de/umllab/codegen", ASSOCIATED_SOURCE_CODE_KEY);
      dirty = false;

   }

   /**
    * fileEntries maps each file to a (value, flag) pair supplied by the caller, and the model
    * entries come from parsing the stored annotation. If both are empty, nothing changes. Every
    * stamp this method puts marks the mapping dirty, so a later save rewrites the annotation.
    */
   public void reconcile(final Map<IFile, Map.Entry<Long, Boolean>> fileEntries)
   {
      final Map<IFile, Map.Entry<Long, Boolean>> modelEntries = CodeWritingManager.parseInfos(UmlLabUtil.findAnnotation(
            umlPackage, false, "http://ns.ixveza.de/umllab/codegen", ROUND_TRIP_INFO_TYPE, ASSOCIATED_SOURCE_CODE_KEY));

      final boolean fileEmpty = fileEntries.isEmpty();
      final boolean modelEmpty = modelEntries.isEmpty();

      if (fileEmpty && modelEmpty)
      {
         // both empty, nothing to do
         return;
      }
      // Model entries only: each one becomes a stamp with an unknown (-1) modification stamp and
      // the stored checksum, so FileStamp.isStale decides by checksum alone.
      if (fileEmpty && !modelEmpty)
      {
         // restore required
         restoreRequired = true;
         // restore paths
         for (Map.Entry<IFile, Map.Entry<Long, Boolean>> means : modelEntries.entrySet())
         {
            Map.Entry<Long, Boolean> pEntry = means.getValue();
            Long checksum = pEntry.getKey();
            Boolean flag = pEntry.getValue();
            putStamp(means.getKey(), null, checksum, flag);
         }

         return;
      }
      // file not empty, model empty
      if (!fileEmpty && modelEmpty)
      {
         // persist required
         persistRequired = true;
         // File entries only: the file-side value fills the modification-stamp slot and the
         // checksum stays unknown (-1).
         for (Map.Entry<IFile, Map.Entry<Long, Boolean>> means : fileEntries.entrySet())
         {
            Map.Entry<Long, Boolean> pEntry = means.getValue();
            Long checksum = pEntry.getKey();
            Boolean flag = pEntry.getValue();
            putStamp(means.getKey(), checksum, null, flag);
         }

         return;
      }

      // comparing
      Long checksum, mChecksum;
      // Both present: only files listed in the model get stamped, each with the file-side value as
      // modification stamp and the model checksum; files that appear only on the file side are
      // skipped. Example: the model has A with 42 and the file side lacks A, so A gets stamp -1
      // and checksum 42, and restoreRequired is set.
      for (Map.Entry<IFile, Map.Entry<Long, Boolean>> means : modelEntries.entrySet())
      {
         IFile file = means.getKey();
         Map.Entry<Long, Boolean> pEntry = means.getValue();
         mChecksum = pEntry.getKey();
         Boolean flag = pEntry.getValue();
         pEntry = fileEntries.get(file);
         checksum = (pEntry == null) ? null : pEntry.getKey();

         if ((checksum == null) || (checksum == -1))
         {
            // checksum unknown in file
            // restore required
            restoreRequired = true;
         }
         putStamp(file, checksum, mChecksum, flag);
      }
   }

   /**
    * Marks the mapping dirty even when it is already empty, so the next save writes a null
    * mapping; restoreRequired and persistRequired keep their values.
    */
   public void clear()
   {
      dirty = true;
      fileStamps.clear();
   }
}

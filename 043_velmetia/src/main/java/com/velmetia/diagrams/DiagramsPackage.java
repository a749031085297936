/*
 * Declares the diagrams metamodel as an EMF package: fixed names for the package, integer IDs for
 * its classifiers and for the features of each class, and a typed getter for each class,
 * enumeration, attribute and reference it exposes. The EMF classes here are EClass, EEnum,
 * EAttribute and EReference. The shared singleton eINSTANCE comes from DiagramsPackageImpl.init()
 * the first time the interface is initialized, and the getters are read from that object. The
 * nested Classifiers interface caches the results of those getters in constants, so reading any of
 * them forces the package singleton to exist first. Code that creates model objects goes through
 * getDiagramsFactory().
 */
package com.velmetia.diagrams;

import com.velmetia.diagrams.impl.DiagramsPackageImpl;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;

/**
 * Extends EPackage, so the object behind eINSTANCE is also the package's runtime metadata. The int
 * and String constants below are compile-time constants, which the Java compiler inlines into
 * callers. Reading them does not initialize this interface or run DiagramsPackageImpl.init(); only
 * eINSTANCE, or anything in Classifiers, does that.
 */
public interface DiagramsPackage extends EPackage {
   /**
    * Short name of the package, distinct from the Java package name used for the prefix below.
    */
   String eNAME = "diagrams";

   /**
    * Namespace URI that identifies this package. In EMF, serialized models name their package by
    * this URI, so changing it stops saved documents that carry the old URI from resolving to this
    * package.
    */
   String eNS_URI = "http://ns.ixveza-solutions.com/umllab/diagrams/1.1.0";

   /**
    * The XML namespace prefix for the package; it happens to equal the Java package name.
    */
   String eNS_PREFIX = "com.velmetia.diagrams";

   /**
    * Not a compile-time constant, so it is computed when the interface is initialized, on the
    * first read of this field or of any Classifiers constant. The JVM runs that initialization
    * once, so every reader shares the one object that DiagramsPackageImpl.init() returns.
    */
   DiagramsPackage eINSTANCE = DiagramsPackageImpl.init();

   // CLASSIFIER_<n> holds the classifier ID n; each GROUP_<n> holds the feature IDs of one class,
   // ending with that class's feature count.
   int CLASSIFIER_23 = 23;
   int CLASSIFIER_20 = 20;
   int CLASSIFIER_15 = 15;
   int CLASSIFIER_1 = 1;
   int CLASSIFIER_14 = 14;
   int CLASSIFIER_16 = 16;
   /**
    * Two classifier IDs carry real names, 13 and 17, and they fill the gaps among the numbered
    * ones. Together with the CLASSIFIER_<n> constants and the two enumeration IDs at the end, the
    * IDs cover 0 through 38 with no value repeated. Inside Classifiers, the names DIAGRAM and INFO
    * mean EClass objects instead of these ints.
    */
   int DIAGRAM = 13;
   int INFO = 17;
   /**
    * Declaration order here does not follow the numbers: 23 is declared before 0. Only the values
    * matter, so reordering these lines is harmless, but renumbering one would shift the ID that
    * lookups by number resolve to.
    */
   int CLASSIFIER_0 = 0;
   /**
    * Worked example of the block rule: GROUP_1 has IDs 0, 1 and 2, so its count is 3. In every
    * block the IDs start at 0 and rise by one without gaps, so the count is always the last ID
    * plus one.
    */
   int GROUP_1__FEATURE_0 = 0;
   int GROUP_1__FEATURE_1 = 1;
   int GROUP_1__FEATURE_2 = 2;
   int GROUP_1_FEATURE_COUNT = 3;
   /**
    * The smallest non-empty block holds a single feature, ID 0, and therefore a count of 1.
    */
   int GROUP_2__FEATURE_0 = 0;
   int GROUP_2_FEATURE_COUNT = 1;
   /**
    * A GROUP number is not a classifier ID; nothing in this interface ties GROUP_3 to CLASSIFIER_3
    * or to any other classifier constant.
    */
   int GROUP_3__FEATURE_0 = 0;
   int GROUP_3__FEATURE_1 = 1;
   int GROUP_3__FEATURE_2 = 2;
   int GROUP_3__FEATURE_3 = 3;
   int GROUP_3__FEATURE_4 = 4;
   int GROUP_3__FEATURE_5 = 5;
   int GROUP_3_FEATURE_COUNT = 6;
   /**
    * Eleven feature IDs, 0 to 10. Adding a feature to this class would mean a new
    * GROUP_4__FEATURE_11 and a count of 12, with later blocks left unchanged, because IDs are
    * local to their class.
    */
   int GROUP_4__FEATURE_0 = 0;
   int GROUP_4__FEATURE_1 = 1;
   int GROUP_4__FEATURE_2 = 2;
   int GROUP_4__FEATURE_3 = 3;
   int GROUP_4__FEATURE_4 = 4;
   int GROUP_4__FEATURE_5 = 5;
   int GROUP_4__FEATURE_6 = 6;
   int GROUP_4__FEATURE_7 = 7;
   int GROUP_4__FEATURE_8 = 8;
   int GROUP_4__FEATURE_9 = 9;
   int GROUP_4__FEATURE_10 = 10;
   int GROUP_4_FEATURE_COUNT = 11;
   /**
    * More classifier IDs appear between feature blocks. Their position among the GROUP constants
    * has no effect, because each constant is an independent literal.
    */
   int CLASSIFIER_24 = 24;
   int CLASSIFIER_36 = 36;
   int CLASSIFIER_35 = 35;
   int CLASSIFIER_9 = 9;
   int CLASSIFIER_6 = 6;
   /**
    * Eight features, IDs 0 to 7, count 8.
    */
   int GROUP_5__FEATURE_0 = 0;
   int GROUP_5__FEATURE_1 = 1;
   int GROUP_5__FEATURE_2 = 2;
   int GROUP_5__FEATURE_3 = 3;
   int GROUP_5__FEATURE_4 = 4;
   int GROUP_5__FEATURE_5 = 5;
   int GROUP_5__FEATURE_6 = 6;
   int GROUP_5__FEATURE_7 = 7;
   int GROUP_5_FEATURE_COUNT = 8;
   int CLASSIFIER_7 = 7;
   int CLASSIFIER_26 = 26;
   int CLASSIFIER_30 = 30;
   /**
    * Thirteen features, IDs 0 to 12. Feature IDs restart at 0 in each block, so the same small
    * numbers recur across classes and only make sense together with the class they belong to.
    */
   int GROUP_6__FEATURE_0 = 0;
   int GROUP_6__FEATURE_1 = 1;
   int GROUP_6__FEATURE_2 = 2;
   int GROUP_6__FEATURE_3 = 3;
   int GROUP_6__FEATURE_4 = 4;
   int GROUP_6__FEATURE_5 = 5;
   int GROUP_6__FEATURE_6 = 6;
   int GROUP_6__FEATURE_7 = 7;
   int GROUP_6__FEATURE_8 = 8;
   int GROUP_6__FEATURE_9 = 9;
   int GROUP_6__FEATURE_10 = 10;
   int GROUP_6__FEATURE_11 = 11;
   int GROUP_6__FEATURE_12 = 12;
   int GROUP_6_FEATURE_COUNT = 13;
   /**
    * This run of seventeen classifier constants, from 25 down to 10, adds no features. Each value
    * appears nowhere else among the classifier IDs.
    */
   int CLASSIFIER_25 = 25;
   int CLASSIFIER_18 = 18;
   int CLASSIFIER_19 = 19;
   int CLASSIFIER_33 = 33;
   int CLASSIFIER_34 = 34;
   int CLASSIFIER_29 = 29;
   int CLASSIFIER_31 = 31;
   int CLASSIFIER_27 = 27;
   int CLASSIFIER_11 = 11;
   int CLASSIFIER_28 = 28;
   int CLASSIFIER_21 = 21;
   int CLASSIFIER_22 = 22;
   int CLASSIFIER_5 = 5;
   int CLASSIFIER_4 = 4;
   int CLASSIFIER_8 = 8;
   int CLASSIFIER_12 = 12;
   int CLASSIFIER_10 = 10;
   /**
    * Sixteen features, IDs 0 to 15, count 16.
    */
   int GROUP_7__FEATURE_0 = 0;
   int GROUP_7__FEATURE_1 = 1;
   int GROUP_7__FEATURE_2 = 2;
   int GROUP_7__FEATURE_3 = 3;
   int GROUP_7__FEATURE_4 = 4;
   int GROUP_7__FEATURE_5 = 5;
   int GROUP_7__FEATURE_6 = 6;
   int GROUP_7__FEATURE_7 = 7;
   int GROUP_7__FEATURE_8 = 8;
   int GROUP_7__FEATURE_9 = 9;
   int GROUP_7__FEATURE_10 = 10;
   int GROUP_7__FEATURE_11 = 11;
   int GROUP_7__FEATURE_12 = 12;
   int GROUP_7__FEATURE_13 = 13;
   int GROUP_7__FEATURE_14 = 14;
   int GROUP_7__FEATURE_15 = 15;
   int GROUP_7_FEATURE_COUNT = 16;
   int CLASSIFIER_2 = 2;
   /**
    * Eighteen features, IDs 0 to 17, count 18.
    */
   int GROUP_8__FEATURE_0 = 0;
   int GROUP_8__FEATURE_1 = 1;
   int GROUP_8__FEATURE_2 = 2;
   int GROUP_8__FEATURE_3 = 3;
   int GROUP_8__FEATURE_4 = 4;
   int GROUP_8__FEATURE_5 = 5;
   int GROUP_8__FEATURE_6 = 6;
   int GROUP_8__FEATURE_7 = 7;
   int GROUP_8__FEATURE_8 = 8;
   int GROUP_8__FEATURE_9 = 9;
   int GROUP_8__FEATURE_10 = 10;
   int GROUP_8__FEATURE_11 = 11;
   int GROUP_8__FEATURE_12 = 12;
   int GROUP_8__FEATURE_13 = 13;
   int GROUP_8__FEATURE_14 = 14;
   int GROUP_8__FEATURE_15 = 15;
   int GROUP_8__FEATURE_16 = 16;
   int GROUP_8__FEATURE_17 = 17;
   int GROUP_8_FEATURE_COUNT = 18;
   int CLASSIFIER_3 = 3;
   /**
    * Seven features, IDs 0 to 6. The next block starts right after, with no classifier constant
    * between the two.
    */
   int GROUP_9__FEATURE_0 = 0;
   int GROUP_9__FEATURE_1 = 1;
   int GROUP_9__FEATURE_2 = 2;
   int GROUP_9__FEATURE_3 = 3;
   int GROUP_9__FEATURE_4 = 4;
   int GROUP_9__FEATURE_5 = 5;
   int GROUP_9__FEATURE_6 = 6;
   int GROUP_9_FEATURE_COUNT = 7;
   /**
    * Sixteen features, IDs 0 to 15. This is the same size as GROUP_7, but the two blocks are
    * independent and neither refers to the other.
    */
   int GROUP_10__FEATURE_0 = 0;
   int GROUP_10__FEATURE_1 = 1;
   int GROUP_10__FEATURE_2 = 2;
   int GROUP_10__FEATURE_3 = 3;
   int GROUP_10__FEATURE_4 = 4;
   int GROUP_10__FEATURE_5 = 5;
   int GROUP_10__FEATURE_6 = 6;
   int GROUP_10__FEATURE_7 = 7;
   int GROUP_10__FEATURE_8 = 8;
   int GROUP_10__FEATURE_9 = 9;
   int GROUP_10__FEATURE_10 = 10;
   int GROUP_10__FEATURE_11 = 11;
   int GROUP_10__FEATURE_12 = 12;
   int GROUP_10__FEATURE_13 = 13;
   int GROUP_10__FEATURE_14 = 14;
   int GROUP_10__FEATURE_15 = 15;
   int GROUP_10_FEATURE_COUNT = 16;
   /**
    * Fourteen features, IDs 0 to 13, count 14.
    */
   int GROUP_11__FEATURE_0 = 0;
   int GROUP_11__FEATURE_1 = 1;
   int GROUP_11__FEATURE_2 = 2;
   int GROUP_11__FEATURE_3 = 3;
   int GROUP_11__FEATURE_4 = 4;
   int GROUP_11__FEATURE_5 = 5;
   int GROUP_11__FEATURE_6 = 6;
   int GROUP_11__FEATURE_7 = 7;
   int GROUP_11__FEATURE_8 = 8;
   int GROUP_11__FEATURE_9 = 9;
   int GROUP_11__FEATURE_10 = 10;
   int GROUP_11__FEATURE_11 = 11;
   int GROUP_11__FEATURE_12 = 12;
   int GROUP_11__FEATURE_13 = 13;
   int GROUP_11_FEATURE_COUNT = 14;
   /**
    * Seven features, IDs 0 to 6, count 7.
    */
   int GROUP_12__FEATURE_0 = 0;
   int GROUP_12__FEATURE_1 = 1;
   int GROUP_12__FEATURE_2 = 2;
   int GROUP_12__FEATURE_3 = 3;
   int GROUP_12__FEATURE_4 = 4;
   int GROUP_12__FEATURE_5 = 5;
   int GROUP_12__FEATURE_6 = 6;
   int GROUP_12_FEATURE_COUNT = 7;
   /**
    * Ten features, IDs 0 to 9, count 10.
    */
   int GROUP_13__FEATURE_0 = 0;
   int GROUP_13__FEATURE_1 = 1;
   int GROUP_13__FEATURE_2 = 2;
   int GROUP_13__FEATURE_3 = 3;
   int GROUP_13__FEATURE_4 = 4;
   int GROUP_13__FEATURE_5 = 5;
   int GROUP_13__FEATURE_6 = 6;
   int GROUP_13__FEATURE_7 = 7;
   int GROUP_13__FEATURE_8 = 8;
   int GROUP_13__FEATURE_9 = 9;
   int GROUP_13_FEATURE_COUNT = 10;
   /**
    * Twenty-one features, IDs 0 to 20. GROUP_18 has the same count; only GROUP_20, GROUP_32 and
    * GROUP_30 have more.
    */
   int GROUP_14__FEATURE_0 = 0;
   int GROUP_14__FEATURE_1 = 1;
   int GROUP_14__FEATURE_2 = 2;
   int GROUP_14__FEATURE_3 = 3;
   int GROUP_14__FEATURE_4 = 4;
   int GROUP_14__FEATURE_5 = 5;
   int GROUP_14__FEATURE_6 = 6;
   int GROUP_14__FEATURE_7 = 7;
   int GROUP_14__FEATURE_8 = 8;
   int GROUP_14__FEATURE_9 = 9;
   int GROUP_14__FEATURE_10 = 10;
   int GROUP_14__FEATURE_11 = 11;
   int GROUP_14__FEATURE_12 = 12;
   int GROUP_14__FEATURE_13 = 13;
   int GROUP_14__FEATURE_14 = 14;
   int GROUP_14__FEATURE_15 = 15;
   int GROUP_14__FEATURE_16 = 16;
   int GROUP_14__FEATURE_17 = 17;
   int GROUP_14__FEATURE_18 = 18;
   int GROUP_14__FEATURE_19 = 19;
   int GROUP_14__FEATURE_20 = 20;
   int GROUP_14_FEATURE_COUNT = 21;
   /**
    * Twelve features, IDs 0 to 11, count 12.
    */
   int GROUP_15__FEATURE_0 = 0;
   int GROUP_15__FEATURE_1 = 1;
   int GROUP_15__FEATURE_2 = 2;
   int GROUP_15__FEATURE_3 = 3;
   int GROUP_15__FEATURE_4 = 4;
   int GROUP_15__FEATURE_5 = 5;
   int GROUP_15__FEATURE_6 = 6;
   int GROUP_15__FEATURE_7 = 7;
   int GROUP_15__FEATURE_8 = 8;
   int GROUP_15__FEATURE_9 = 9;
   int GROUP_15__FEATURE_10 = 10;
   int GROUP_15__FEATURE_11 = 11;
   int GROUP_15_FEATURE_COUNT = 12;
   /**
    * Fourteen features, IDs 0 to 13, count 14.
    */
   int GROUP_16__FEATURE_0 = 0;
   int GROUP_16__FEATURE_1 = 1;
   int GROUP_16__FEATURE_2 = 2;
   int GROUP_16__FEATURE_3 = 3;
   int GROUP_16__FEATURE_4 = 4;
   int GROUP_16__FEATURE_5 = 5;
   int GROUP_16__FEATURE_6 = 6;
   int GROUP_16__FEATURE_7 = 7;
   int GROUP_16__FEATURE_8 = 8;
   int GROUP_16__FEATURE_9 = 9;
   int GROUP_16__FEATURE_10 = 10;
   int GROUP_16__FEATURE_11 = 11;
   int GROUP_16__FEATURE_12 = 12;
   int GROUP_16__FEATURE_13 = 13;
   int GROUP_16_FEATURE_COUNT = 14;
   /**
    * Nineteen features, IDs 0 to 18, count 19.
    */
   int GROUP_17__FEATURE_0 = 0;
   int GROUP_17__FEATURE_1 = 1;
   int GROUP_17__FEATURE_2 = 2;
   int GROUP_17__FEATURE_3 = 3;
   int GROUP_17__FEATURE_4 = 4;
   int GROUP_17__FEATURE_5 = 5;
   int GROUP_17__FEATURE_6 = 6;
   int GROUP_17__FEATURE_7 = 7;
   int GROUP_17__FEATURE_8 = 8;
   int GROUP_17__FEATURE_9 = 9;
   int GROUP_17__FEATURE_10 = 10;
   int GROUP_17__FEATURE_11 = 11;
   int GROUP_17__FEATURE_12 = 12;
   int GROUP_17__FEATURE_13 = 13;
   int GROUP_17__FEATURE_14 = 14;
   int GROUP_17__FEATURE_15 = 15;
   int GROUP_17__FEATURE_16 = 16;
   int GROUP_17__FEATURE_17 = 17;
   int GROUP_17__FEATURE_18 = 18;
   int GROUP_17_FEATURE_COUNT = 19;
   /**
    * Twenty-one features, IDs 0 to 20, count 21.
    */
   int GROUP_18__FEATURE_0 = 0;
   int GROUP_18__FEATURE_1 = 1;
   int GROUP_18__FEATURE_2 = 2;
   int GROUP_18__FEATURE_3 = 3;
   int GROUP_18__FEATURE_4 = 4;
   int GROUP_18__FEATURE_5 = 5;
   int GROUP_18__FEATURE_6 = 6;
   int GROUP_18__FEATURE_7 = 7;
   int GROUP_18__FEATURE_8 = 8;
   int GROUP_18__FEATURE_9 = 9;
   int GROUP_18__FEATURE_10 = 10;
   int GROUP_18__FEATURE_11 = 11;
   int GROUP_18__FEATURE_12 = 12;
   int GROUP_18__FEATURE_13 = 13;
   int GROUP_18__FEATURE_14 = 14;
   int GROUP_18__FEATURE_15 = 15;
   int GROUP_18__FEATURE_16 = 16;
   int GROUP_18__FEATURE_17 = 17;
   int GROUP_18__FEATURE_18 = 18;
   int GROUP_18__FEATURE_19 = 19;
   int GROUP_18__FEATURE_20 = 20;
   int GROUP_18_FEATURE_COUNT = 21;
   /**
    * Seventeen features, IDs 0 to 16, count 17.
    */
   int GROUP_19__FEATURE_0 = 0;
   int GROUP_19__FEATURE_1 = 1;
   int GROUP_19__FEATURE_2 = 2;
   int GROUP_19__FEATURE_3 = 3;
   int GROUP_19__FEATURE_4 = 4;
   int GROUP_19__FEATURE_5 = 5;
   int GROUP_19__FEATURE_6 = 6;
   int GROUP_19__FEATURE_7 = 7;
   int GROUP_19__FEATURE_8 = 8;
   int GROUP_19__FEATURE_9 = 9;
   int GROUP_19__FEATURE_10 = 10;
   int GROUP_19__FEATURE_11 = 11;
   int GROUP_19__FEATURE_12 = 12;
   int GROUP_19__FEATURE_13 = 13;
   int GROUP_19__FEATURE_14 = 14;
   int GROUP_19__FEATURE_15 = 15;
   int GROUP_19__FEATURE_16 = 16;
   int GROUP_19_FEATURE_COUNT = 17;
   /**
    * Twenty-three features, IDs 0 to 22. GROUP_32 has the same count.
    */
   int GROUP_20__FEATURE_0 = 0;
   int GROUP_20__FEATURE_1 = 1;
   int GROUP_20__FEATURE_2 = 2;
   int GROUP_20__FEATURE_3 = 3;
   int GROUP_20__FEATURE_4 = 4;
   int GROUP_20__FEATURE_5 = 5;
   int GROUP_20__FEATURE_6 = 6;
   int GROUP_20__FEATURE_7 = 7;
   int GROUP_20__FEATURE_8 = 8;
   int GROUP_20__FEATURE_9 = 9;
   int GROUP_20__FEATURE_10 = 10;
   int GROUP_20__FEATURE_11 = 11;
   int GROUP_20__FEATURE_12 = 12;
   int GROUP_20__FEATURE_13 = 13;
   int GROUP_20__FEATURE_14 = 14;
   int GROUP_20__FEATURE_15 = 15;
   int GROUP_20__FEATURE_16 = 16;
   int GROUP_20__FEATURE_17 = 17;
   int GROUP_20__FEATURE_18 = 18;
   int GROUP_20__FEATURE_19 = 19;
   int GROUP_20__FEATURE_20 = 20;
   int GROUP_20__FEATURE_21 = 21;
   int GROUP_20__FEATURE_22 = 22;
   int GROUP_20_FEATURE_COUNT = 23;
   /**
    * This block is for the Diagram class. Only two of its twelve IDs have real names, 0 and 9, yet
    * this interface offers just four getDiagram_ getters. The other IDs therefore belong to
    * features that have no getter here.
    */
   int DIAGRAM__EANNOTATIONS = 0;
   int DIAGRAM__FEATURE_1 = 1;
   int DIAGRAM__FEATURE_2 = 2;
   int DIAGRAM__FEATURE_3 = 3;
   int DIAGRAM__FEATURE_4 = 4;
   int DIAGRAM__FEATURE_5 = 5;
   int DIAGRAM__FEATURE_6 = 6;
   int DIAGRAM__FEATURE_7 = 7;
   int DIAGRAM__FEATURE_8 = 8;
   /**
    * Feature ID 9 is the only Diagram feature with a dedicated getter that also has a named ID.
    * Within Classifiers, the simple name DIAGRAM__NAME means the EAttribute, not this int. To get
    * the number there, write DiagramsPackage.DIAGRAM__NAME.
    */
   int DIAGRAM__NAME = 9;
   int DIAGRAM__FEATURE_10 = 10;
   int DIAGRAM__FEATURE_11 = 11;
   /**
    * Twelve, one more than the last ID, 11. It keeps the same last-ID-plus-one relation as the
    * numbered blocks.
    */
   int DIAGRAM_FEATURE_COUNT = 12;
   /**
    * Eight features, IDs 0 to 7, count 8.
    */
   int GROUP_21__FEATURE_0 = 0;
   int GROUP_21__FEATURE_1 = 1;
   int GROUP_21__FEATURE_2 = 2;
   int GROUP_21__FEATURE_3 = 3;
   int GROUP_21__FEATURE_4 = 4;
   int GROUP_21__FEATURE_5 = 5;
   int GROUP_21__FEATURE_6 = 6;
   int GROUP_21__FEATURE_7 = 7;
   int GROUP_21_FEATURE_COUNT = 8;
   /**
    * Seven features, IDs 0 to 6, count 7.
    */
   int GROUP_22__FEATURE_0 = 0;
   int GROUP_22__FEATURE_1 = 1;
   int GROUP_22__FEATURE_2 = 2;
   int GROUP_22__FEATURE_3 = 3;
   int GROUP_22__FEATURE_4 = 4;
   int GROUP_22__FEATURE_5 = 5;
   int GROUP_22__FEATURE_6 = 6;
   int GROUP_22_FEATURE_COUNT = 7;
   /**
    * Fifteen features, IDs 0 to 14, count 15.
    */
   int GROUP_23__FEATURE_0 = 0;
   int GROUP_23__FEATURE_1 = 1;
   int GROUP_23__FEATURE_2 = 2;
   int GROUP_23__FEATURE_3 = 3;
   int GROUP_23__FEATURE_4 = 4;
   int GROUP_23__FEATURE_5 = 5;
   int GROUP_23__FEATURE_6 = 6;
   int GROUP_23__FEATURE_7 = 7;
   int GROUP_23__FEATURE_8 = 8;
   int GROUP_23__FEATURE_9 = 9;
   int GROUP_23__FEATURE_10 = 10;
   int GROUP_23__FEATURE_11 = 11;
   int GROUP_23__FEATURE_12 = 12;
   int GROUP_23__FEATURE_13 = 13;
   int GROUP_23__FEATURE_14 = 14;
   int GROUP_23_FEATURE_COUNT = 15;
   /**
    * Eight features, IDs 0 to 7, count 8.
    */
   int GROUP_24__FEATURE_0 = 0;
   int GROUP_24__FEATURE_1 = 1;
   int GROUP_24__FEATURE_2 = 2;
   int GROUP_24__FEATURE_3 = 3;
   int GROUP_24__FEATURE_4 = 4;
   int GROUP_24__FEATURE_5 = 5;
   int GROUP_24__FEATURE_6 = 6;
   int GROUP_24__FEATURE_7 = 7;
   int GROUP_24_FEATURE_COUNT = 8;
   /**
    * Nine features, IDs 0 to 8, count 9.
    */
   int GROUP_25__FEATURE_0 = 0;
   int GROUP_25__FEATURE_1 = 1;
   int GROUP_25__FEATURE_2 = 2;
   int GROUP_25__FEATURE_3 = 3;
   int GROUP_25__FEATURE_4 = 4;
   int GROUP_25__FEATURE_5 = 5;
   int GROUP_25__FEATURE_6 = 6;
   int GROUP_25__FEATURE_7 = 7;
   int GROUP_25__FEATURE_8 = 8;
   int GROUP_25_FEATURE_COUNT = 9;
   /**
    * A count of zero with no feature IDs before it: this class has no structural features, so no
    * ID in the range from 0 up is valid for it.
    */
   int GROUP_26_FEATURE_COUNT = 0;
   /**
    * Eleven features, IDs 0 to 10, count 11.
    */
   int GROUP_27__FEATURE_0 = 0;
   int GROUP_27__FEATURE_1 = 1;
   int GROUP_27__FEATURE_2 = 2;
   int GROUP_27__FEATURE_3 = 3;
   int GROUP_27__FEATURE_4 = 4;
   int GROUP_27__FEATURE_5 = 5;
   int GROUP_27__FEATURE_6 = 6;
   int GROUP_27__FEATURE_7 = 7;
   int GROUP_27__FEATURE_8 = 8;
   int GROUP_27__FEATURE_9 = 9;
   int GROUP_27__FEATURE_10 = 10;
   int GROUP_27_FEATURE_COUNT = 11;
   /**
    * Fifteen features, IDs 0 to 14, count 15.
    */
   int GROUP_28__FEATURE_0 = 0;
   int GROUP_28__FEATURE_1 = 1;
   int GROUP_28__FEATURE_2 = 2;
   int GROUP_28__FEATURE_3 = 3;
   int GROUP_28__FEATURE_4 = 4;
   int GROUP_28__FEATURE_5 = 5;
   int GROUP_28__FEATURE_6 = 6;
   int GROUP_28__FEATURE_7 = 7;
   int GROUP_28__FEATURE_8 = 8;
   int GROUP_28__FEATURE_9 = 9;
   int GROUP_28__FEATURE_10 = 10;
   int GROUP_28__FEATURE_11 = 11;
   int GROUP_28__FEATURE_12 = 12;
   int GROUP_28__FEATURE_13 = 13;
   int GROUP_28__FEATURE_14 = 14;
   int GROUP_28_FEATURE_COUNT = 15;
   /**
    * Seven features, IDs 0 to 6, count 7.
    */
   int GROUP_29__FEATURE_0 = 0;
   int GROUP_29__FEATURE_1 = 1;
   int GROUP_29__FEATURE_2 = 2;
   int GROUP_29__FEATURE_3 = 3;
   int GROUP_29__FEATURE_4 = 4;
   int GROUP_29__FEATURE_5 = 5;
   int GROUP_29__FEATURE_6 = 6;
   int GROUP_29_FEATURE_COUNT = 7;
   /**
    * The largest block, with twenty-five features, IDs 0 to 24, and a count of 25.
    */
   int GROUP_30__FEATURE_0 = 0;
   int GROUP_30__FEATURE_1 = 1;
   int GROUP_30__FEATURE_2 = 2;
   int GROUP_30__FEATURE_3 = 3;
   int GROUP_30__FEATURE_4 = 4;
   int GROUP_30__FEATURE_5 = 5;
   int GROUP_30__FEATURE_6 = 6;
   int GROUP_30__FEATURE_7 = 7;
   int GROUP_30__FEATURE_8 = 8;
   int GROUP_30__FEATURE_9 = 9;
   int GROUP_30__FEATURE_10 = 10;
   int GROUP_30__FEATURE_11 = 11;
   int GROUP_30__FEATURE_12 = 12;
   int GROUP_30__FEATURE_13 = 13;
   int GROUP_30__FEATURE_14 = 14;
   int GROUP_30__FEATURE_15 = 15;
   int GROUP_30__FEATURE_16 = 16;
   int GROUP_30__FEATURE_17 = 17;
   int GROUP_30__FEATURE_18 = 18;
   int GROUP_30__FEATURE_19 = 19;
   int GROUP_30__FEATURE_20 = 20;
   int GROUP_30__FEATURE_21 = 21;
   int GROUP_30__FEATURE_22 = 22;
   int GROUP_30__FEATURE_23 = 23;
   int GROUP_30__FEATURE_24 = 24;
   int GROUP_30_FEATURE_COUNT = 25;
   /**
    * Nineteen features, IDs 0 to 18, count 19.
    */
   int GROUP_31__FEATURE_0 = 0;
   int GROUP_31__FEATURE_1 = 1;
   int GROUP_31__FEATURE_2 = 2;
   int GROUP_31__FEATURE_3 = 3;
   int GROUP_31__FEATURE_4 = 4;
   int GROUP_31__FEATURE_5 = 5;
   int GROUP_31__FEATURE_6 = 6;
   int GROUP_31__FEATURE_7 = 7;
   int GROUP_31__FEATURE_8 = 8;
   int GROUP_31__FEATURE_9 = 9;
   int GROUP_31__FEATURE_10 = 10;
   int GROUP_31__FEATURE_11 = 11;
   int GROUP_31__FEATURE_12 = 12;
   int GROUP_31__FEATURE_13 = 13;
   int GROUP_31__FEATURE_14 = 14;
   int GROUP_31__FEATURE_15 = 15;
   int GROUP_31__FEATURE_16 = 16;
   int GROUP_31__FEATURE_17 = 17;
   int GROUP_31__FEATURE_18 = 18;
   int GROUP_31_FEATURE_COUNT = 19;
   /**
    * The last classifier ID that is declared among the feature blocks. Its value, 32, is still
    * unique among the classifier IDs.
    */
   int CLASSIFIER_32 = 32;
   /**
    * Twenty-three features, IDs 0 to 22, count 23.
    */
   int GROUP_32__FEATURE_0 = 0;
   int GROUP_32__FEATURE_1 = 1;
   int GROUP_32__FEATURE_2 = 2;
   int GROUP_32__FEATURE_3 = 3;
   int GROUP_32__FEATURE_4 = 4;
   int GROUP_32__FEATURE_5 = 5;
   int GROUP_32__FEATURE_6 = 6;
   int GROUP_32__FEATURE_7 = 7;
   int GROUP_32__FEATURE_8 = 8;
   int GROUP_32__FEATURE_9 = 9;
   int GROUP_32__FEATURE_10 = 10;
   int GROUP_32__FEATURE_11 = 11;
   int GROUP_32__FEATURE_12 = 12;
   int GROUP_32__FEATURE_13 = 13;
   int GROUP_32__FEATURE_14 = 14;
   int GROUP_32__FEATURE_15 = 15;
   int GROUP_32__FEATURE_16 = 16;
   int GROUP_32__FEATURE_17 = 17;
   int GROUP_32__FEATURE_18 = 18;
   int GROUP_32__FEATURE_19 = 19;
   int GROUP_32__FEATURE_20 = 20;
   int GROUP_32__FEATURE_21 = 21;
   int GROUP_32__FEATURE_22 = 22;
   int GROUP_32_FEATURE_COUNT = 23;
   /**
    * Seven features, IDs 0 to 6, count 7.
    */
   int GROUP_33__FEATURE_0 = 0;
   int GROUP_33__FEATURE_1 = 1;
   int GROUP_33__FEATURE_2 = 2;
   int GROUP_33__FEATURE_3 = 3;
   int GROUP_33__FEATURE_4 = 4;
   int GROUP_33__FEATURE_5 = 5;
   int GROUP_33__FEATURE_6 = 6;
   int GROUP_33_FEATURE_COUNT = 7;
   /**
    * Fifteen features, IDs 0 to 14, count 15.
    */
   int GROUP_34__FEATURE_0 = 0;
   int GROUP_34__FEATURE_1 = 1;
   int GROUP_34__FEATURE_2 = 2;
   int GROUP_34__FEATURE_3 = 3;
   int GROUP_34__FEATURE_4 = 4;
   int GROUP_34__FEATURE_5 = 5;
   int GROUP_34__FEATURE_6 = 6;
   int GROUP_34__FEATURE_7 = 7;
   int GROUP_34__FEATURE_8 = 8;
   int GROUP_34__FEATURE_9 = 9;
   int GROUP_34__FEATURE_10 = 10;
   int GROUP_34__FEATURE_11 = 11;
   int GROUP_34__FEATURE_12 = 12;
   int GROUP_34__FEATURE_13 = 13;
   int GROUP_34__FEATURE_14 = 14;
   int GROUP_34_FEATURE_COUNT = 15;
   /**
    * Twenty features, IDs 0 to 19. GROUP_36, which follows, has the same count.
    */
   int GROUP_35__FEATURE_0 = 0;
   int GROUP_35__FEATURE_1 = 1;
   int GROUP_35__FEATURE_2 = 2;
   int GROUP_35__FEATURE_3 = 3;
   int GROUP_35__FEATURE_4 = 4;
   int GROUP_35__FEATURE_5 = 5;
   int GROUP_35__FEATURE_6 = 6;
   int GROUP_35__FEATURE_7 = 7;
   int GROUP_35__FEATURE_8 = 8;
   int GROUP_35__FEATURE_9 = 9;
   int GROUP_35__FEATURE_10 = 10;
   int GROUP_35__FEATURE_11 = 11;
   int GROUP_35__FEATURE_12 = 12;
   int GROUP_35__FEATURE_13 = 13;
   int GROUP_35__FEATURE_14 = 14;
   int GROUP_35__FEATURE_15 = 15;
   int GROUP_35__FEATURE_16 = 16;
   int GROUP_35__FEATURE_17 = 17;
   int GROUP_35__FEATURE_18 = 18;
   int GROUP_35__FEATURE_19 = 19;
   int GROUP_35_FEATURE_COUNT = 20;
   int GROUP_36__FEATURE_0 = 0;
   int GROUP_36__FEATURE_1 = 1;
   int GROUP_36__FEATURE_2 = 2;
   int GROUP_36__FEATURE_3 = 3;
   int GROUP_36__FEATURE_4 = 4;
   int GROUP_36__FEATURE_5 = 5;
   int GROUP_36__FEATURE_6 = 6;
   int GROUP_36__FEATURE_7 = 7;
   int GROUP_36__FEATURE_8 = 8;
   int GROUP_36__FEATURE_9 = 9;
   int GROUP_36__FEATURE_10 = 10;
   int GROUP_36__FEATURE_11 = 11;
   int GROUP_36__FEATURE_12 = 12;
   int GROUP_36__FEATURE_13 = 13;
   int GROUP_36__FEATURE_14 = 14;
   int GROUP_36__FEATURE_15 = 15;
   int GROUP_36__FEATURE_16 = 16;
   int GROUP_36__FEATURE_17 = 17;
   int GROUP_36__FEATURE_18 = 18;
   int GROUP_36__FEATURE_19 = 19;
   int GROUP_36_FEATURE_COUNT = 20;
   /**
    * The two enumeration IDs come after the class IDs 0 to 36. The interface has 37 EClass getters
    * and two EEnum getters, so 39 classifiers take IDs 0 to 38. Inside Classifiers,
    * AGGREGATION_KIND and COMPARTMENT_KIND mean EEnum objects, not these ints.
    */
   int AGGREGATION_KIND = 37;
   int COMPARTMENT_KIND = 38;

   /**
    * From here on, each getter returns a metadata object from the singleton. An EClass describes a
    * class. An EAttribute describes a feature whose value is data. An EReference describes a
    * feature whose value is another model object.
    */
   EClass getBendpointVisual();

   EReference getBendpointVisual_Edge();

   /**
    * The bendpoint class has four coordinate attributes, source and target, each with X and Y,
    * next to its Edge reference.
    */
   EAttribute getBendpointVisual_SourceX();

   EAttribute getBendpointVisual_SourceY();

   EAttribute getBendpointVisual_TargetX();

   EAttribute getBendpointVisual_TargetY();

   /**
    * BorderDecorationContainer exposes a single-reference feature (ConnectionLabel) and a feature
    * named Items. Only the getter types, EReference, are fixed here; the multiplicity of each
    * lives in the EReference returned at runtime.
    */
   EClass getBorderDecorationContainer();

   EReference getBorderDecorationContainer_ConnectionLabel();

   EReference getBorderDecorationContainer_Items();

   EClass getBorderDecorationItem();

   EReference getBorderDecorationItem_ParentBorderDecorationContainer();

   /**
    * DiagramEdge has both attribute and reference forms of its anchors: SourceAnchor and
    * TargetAnchor hold data values, while SourceAnchorRef and TargetAnchorRef point to model
    * objects.
    */
   EClass getDiagramEdge();

   EReference getDiagramEdge_Bendpoints();

   EReference getDiagramEdge_Diagram();

   EAttribute getDiagramEdge_SourceAnchor();

   EAttribute getDiagramEdge_TargetAnchor();

   EReference getDiagramEdge_SourceAnchorRef();

   EReference getDiagramEdge_TargetAnchorRef();

   /**
    * DiagramItem pairs AbstractModelReference, stored as a data value, with ModelElement, a
    * reference to a model object, and owns two reference features for visual properties.
    */
   EClass getDiagramItem();

   EAttribute getDiagramItem_AbstractModelReference();

   EReference getDiagramItem_ModelElement();

   EReference getDiagramItem_VisualAttributeProperties();

   EReference getDiagramItem_VisualProperties();

   EReference getDiagramItem_DisplayedBy();

   EClass getDiagramNode();

   EReference getDiagramNode_Diagram();

   /**
    * Only four of Diagram's twelve feature IDs have getters here: Edges, Name, Nodes and
    * RequiredModelsLocators.
    */
   EClass getDiagram();

   EReference getDiagram_Edges();

   EAttribute getDiagram_Name();

   EReference getDiagram_Nodes();

   EReference getDiagram_RequiredModelsLocators();

   /**
    * Info has one attribute, Message. Its classifier ID is the named INFO constant, 17.
    */
   EClass getInfo();

   EAttribute getInfo_Message();

   /**
    * ModelBase and ObjectBase, like RelativeBendpointVisual and UsageVisual, have no feature
    * getters in this interface. Their features, if any, can only be reached through the EClass
    * itself.
    */
   EClass getModelBase();

   EClass getObjectBase();

   /**
    * Key is an EAttribute and Value an EReference, so a key is a data value and a value is a model
    * object. AttributeOwner is a further reference.
    */
   EClass getAttributeNameToVisualProperties();

   EAttribute getAttributeNameToVisualProperties_Key();

   EReference getAttributeNameToVisualProperties_Value();

   EReference getAttributeNameToVisualProperties_AttributeOwner();

   EClass getRelativeBendpointVisual();

   /**
    * ConnectionVisual carries source and target item references. StructuralConnectionVisual,
    * DependencyVisual and ContainmentVisual below declare their own end references under other
    * names.
    */
   EClass getConnectionVisual();

   EReference getConnectionVisual_TargetItem();

   EReference getConnectionVisual_SourceItem();

   /**
    * CommentableItem and CommentVisual each expose a reference named around a connection visual,
    * next to the Comments and Item references.
    */
   EClass getCommentableItem();

   EReference getCommentableItem_Comments();

   EReference getCommentableItem_TargetConnectionVisual();

   EClass getCommentVisual();

   EReference getCommentVisual_SourceConnectionVisual();

   EAttribute getCommentVisual_Text();

   EReference getCommentVisual_Item();

   /**
    * Stereotype, keyword and visibility support follow one pattern: an item class holding a
    * reference (Stereotypes, Keywords, Visibility), and a visual class with a text attribute
    * (Name, Keyword, Label) plus a reference (Item, DiagramItem, Item).
    */
   EClass getStereotypedItem();

   EReference getStereotypedItem_Stereotypes();

   EClass getSimpleStereotypeVisual();

   EAttribute getSimpleStereotypeVisual_Name();

   EReference getSimpleStereotypeVisual_Item();

   EClass getKeywordItem();

   EReference getKeywordItem_Keywords();

   EClass getKeywordVisual();

   EAttribute getKeywordVisual_Keyword();

   EReference getKeywordVisual_DiagramItem();

   EClass getVisibilityItem();

   EReference getVisibilityItem_Visibility();

   EClass getVisibilityVisual();

   EAttribute getVisibilityVisual_Label();

   EReference getVisibilityVisual_Item();

   /**
    * UMLDiagramEdge has no feature getter here. UMLDiagramItem and UMLDiagramNode add Supplying
    * and Using, and Containment and Containments.
    */
   EClass getUMLDiagramEdge();

   EClass getUMLDiagramItem();

   EReference getUMLDiagramItem_Supplying();

   EReference getUMLDiagramItem_Using();

   EClass getUMLDiagramNode();

   /**
    * Containment and Containments are two separate references with near-identical names, each with
    * its own getter. Pick the getter by its exact name.
    */
   EReference getUMLDiagramNode_Containment();

   EReference getUMLDiagramNode_Containments();

   /**
    * StructuralConnectionVisual links source and target nodes and holds a separate label reference
    * for each end.
    */
   EClass getStructuralConnectionVisual();

   EReference getStructuralConnectionVisual_TargetNode();

   EReference getStructuralConnectionVisual_SourceNode();

   EReference getStructuralConnectionVisual_ConnectionSourceLabel();

   EReference getStructuralConnectionVisual_ConnectionTargetLabel();

   EClass getStructuralNodeVisual();

   EReference getStructuralNodeVisual_ConnectionsIn();

   EReference getStructuralNodeVisual_ConnectionsOut();

   /**
    * DataTypeVisual and NamedElementVisual each declare their own Name attribute. These are
    * separate EAttribute objects, so code must use the getter that matches the class it handles.
    */
   EClass getDataTypeVisual();

   EAttribute getDataTypeVisual_Name();

   EClass getNamedElementVisual();

   EAttribute getNamedElementVisual_Name();

   EReference getNamedElementVisual_NameVisual();

   EClass getNameVisual();

   EAttribute getNameVisual_Text();

   EReference getNameVisual_NamedElement();

   EClass getCardinalityItem();

   EReference getCardinalityItem_Cardinality();

   /**
    * Cardinality stores Label, Max and Min as attributes. CardinalityItem reaches it through the
    * Cardinality reference.
    */
   EClass getCardinality();

   EAttribute getCardinality_Label();

   EAttribute getCardinality_Max();

   EAttribute getCardinality_Min();

   /**
    * ConnectionLabel has four attributes: AggregationKind, Derived, Name and Navigable. It also
    * has three references: back to a connection on the source side, back to one on the target
    * side, and to a border decoration container.
    */
   EClass getConnectionLabel();

   EAttribute getConnectionLabel_AggregationKind();

   EAttribute getConnectionLabel_Derived();

   EAttribute getConnectionLabel_Name();

   EAttribute getConnectionLabel_Navigable();

   EReference getConnectionLabel_ConnectionRevSource();

   EReference getConnectionLabel_ConnectionRevTarget();

   EReference getConnectionLabel_BorderDecorationContainer();

   EClass getDependencyVisual();

   EReference getDependencyVisual_Client();

   EReference getDependencyVisual_Supplier();

   EClass getContainmentVisual();

   EReference getContainmentVisual_EnclosingItem();

   EReference getContainmentVisual_ContainedItem();

   EClass getUsageVisual();

   /**
    * These two are the only EEnum getters in this interface. Their classifier IDs are 37 and 38.
    */
   EEnum getAggregationKind();

   EEnum getCompartmentKind();

   /**
    * VisualAttributeProperties has no feature getter here. VisualProperties below holds the
    * styling data.
    */
   EClass getVisualAttributeProperties();

   EClass getVisualProperties();

   /**
    * Styling values such as colours, font settings, line style and width, and the visible and
    * collapsed flags are EAttributes, so they are stored as data on the properties object.
    */
   EAttribute getVisualProperties_BackgroundColor();

   EAttribute getVisualProperties_Bold();

   EAttribute getVisualProperties_Collapsed();

   EAttribute getVisualProperties_Color();

   EAttribute getVisualProperties_FontFace();

   EAttribute getVisualProperties_FontSize();

   EAttribute getVisualProperties_Italic();

   EAttribute getVisualProperties_LineColor();

   EAttribute getVisualProperties_GradientToColor();

   EAttribute getVisualProperties_LineStyle();

   EAttribute getVisualProperties_LineWidth();

   /**
    * Owner, PositionRef and SizeRef are references. Position and Size also exist as attributes, so
    * both a data value and a referenced object are available for location and extent.
    */
   EReference getVisualProperties_Owner();

   EReference getVisualProperties_PositionRef();

   EReference getVisualProperties_SizeRef();

   EAttribute getVisualProperties_Position();

   EAttribute getVisualProperties_Size();

   EAttribute getVisualProperties_Visible();

   /**
    * Colour, background colour and line colour each have a reference form here as well as the
    * attribute form above. Changing one form does not change the other feature.
    */
   EReference getVisualProperties_ColorRef();

   EReference getVisualProperties_BackgroundColorRef();

   EReference getVisualProperties_LineColorRef();

   /**
    * Returns the factory paired with this package.
    */
   DiagramsFactory getDiagramsFactory();

   /**
    * Caches the getter results as constants. The first read of any constant runs this initializer
    * in declaration order, and each line reads DiagramsPackage.eINSTANCE, which forces the outer
    * interface, and so DiagramsPackageImpl.init(), to run first. Initializing the outer interface
    * alone does not initialize this one. A class implementing both interfaces gets a compile error
    * if it uses DIAGRAM, INFO, DIAGRAM__NAME, AGGREGATION_KIND or COMPARTMENT_KIND unqualified,
    * because both declare those names.
    */
   public interface Classifiers {
      /**
       * Despite its name, this field holds the bendpoint visual EClass from getBendpointVisual();
       * the Diagram EClass is in DIAGRAM further down.
       */
      EClass DiagramClassRef = DiagramsPackage.eINSTANCE.getBendpointVisual();

      EReference BENDPOINT_VISUAL_EDGE = DiagramsPackage.eINSTANCE.getBendpointVisual_Edge();

      EAttribute BENDPOINT_VISUAL_SOURCE_X = DiagramsPackage.eINSTANCE.getBendpointVisual_SourceX();

      EAttribute BENDPOINT_VISUAL_SOURCE_Y = DiagramsPackage.eINSTANCE.getBendpointVisual_SourceY();

      EAttribute BENDPOINT_VISUAL_TARGET_X = DiagramsPackage.eINSTANCE.getBendpointVisual_TargetX();

      EAttribute BENDPOINT_VISUAL_TARGET_Y = DiagramsPackage.eINSTANCE.getBendpointVisual_TargetY();

      EClass BORDER_DECORATION_CONTAINER = DiagramsPackage.eINSTANCE.getBorderDecorationContainer();

      EReference BORDER_DECORATION_CONTAINER_CONNECTION_LABEL = DiagramsPackage.eINSTANCE.getBorderDecorationContainer_ConnectionLabel();

      EReference BORDER_DECORATION_CONTAINER_ITEMS = DiagramsPackage.eINSTANCE.getBorderDecorationContainer_Items();

      EClass BORDER_DECORATION_ITEM = DiagramsPackage.eINSTANCE.getBorderDecorationItem();

      /**
       * The constant name is shorter than its getter,
       * getBorderDecorationItem_ParentBorderDecorationContainer; they refer to the same feature.
       */
      EReference BORDER_DECORATION_ITEM_PARENT = DiagramsPackage.eINSTANCE.getBorderDecorationItem_ParentBorderDecorationContainer();

      EClass DIAGRAM_EDGE = DiagramsPackage.eINSTANCE.getDiagramEdge();

      EReference DIAGRAM_EDGE_BENDPOINTS = DiagramsPackage.eINSTANCE.getDiagramEdge_Bendpoints();

      EReference DIAGRAM_EDGE_DIAGRAM = DiagramsPackage.eINSTANCE.getDiagramEdge_Diagram();

      EAttribute DIAGRAM_EDGE_SOURCE_ANCHOR = DiagramsPackage.eINSTANCE.getDiagramEdge_SourceAnchor();

      EAttribute DIAGRAM_EDGE_TARGET_ANCHOR = DiagramsPackage.eINSTANCE.getDiagramEdge_TargetAnchor();

      EReference DIAGRAM_EDGE_SOURCE_ANCHOR_REF = DiagramsPackage.eINSTANCE.getDiagramEdge_SourceAnchorRef();

      EReference DIAGRAM_EDGE_TARGET_ANCHOR_REF = DiagramsPackage.eINSTANCE.getDiagramEdge_TargetAnchorRef();

      EClass DIAGRAM_ITEM = DiagramsPackage.eINSTANCE.getDiagramItem();

      EAttribute DIAGRAM_ITEM_ABSTRACT_MODEL_REFERENCE = DiagramsPackage.eINSTANCE.getDiagramItem_AbstractModelReference();

      EReference DIAGRAM_ITEM_MODEL_ELEMENT = DiagramsPackage.eINSTANCE.getDiagramItem_ModelElement();

      EReference DIAGRAM_ITEM_VISUAL_ATTRIBUTE_PROPERTIES = DiagramsPackage.eINSTANCE.getDiagramItem_VisualAttributeProperties();

      EReference DIAGRAM_ITEM_VISUAL_PROPERTIES = DiagramsPackage.eINSTANCE.getDiagramItem_VisualProperties();

      EReference DIAGRAM_ITEM_DISPLAYED_BY = DiagramsPackage.eINSTANCE.getDiagramItem_DisplayedBy();

      EClass DIAGRAM_NODE = DiagramsPackage.eINSTANCE.getDiagramNode();

      EReference DIAGRAM_NODE_DIAGRAM = DiagramsPackage.eINSTANCE.getDiagramNode_Diagram();

      /**
       * Within this interface, DIAGRAM means this EClass and hides the outer int ID 13. Write
       * DiagramsPackage.DIAGRAM for the number.
       */
      EClass DIAGRAM = DiagramsPackage.eINSTANCE.getDiagram();

      EReference DIAGRAM_EDGES = DiagramsPackage.eINSTANCE.getDiagram_Edges();

      /**
       * Uses the same double-underscore name as the outer int feature ID 9 but holds the
       * EAttribute. The other Diagram constants here use single underscores.
       */
      EAttribute DIAGRAM__NAME = DiagramsPackage.eINSTANCE.getDiagram_Name();

      EReference DIAGRAM_NODES = DiagramsPackage.eINSTANCE.getDiagram_Nodes();

      EReference DIAGRAM_REQUIRED_MODELS_LOCATORS = DiagramsPackage.eINSTANCE.getDiagram_RequiredModelsLocators();

      /**
       * Hides the outer INFO classifier ID 17 inside this interface, in the same way as DIAGRAM.
       */
      EClass INFO = DiagramsPackage.eINSTANCE.getInfo();

      EAttribute INFO_MESSAGE = DiagramsPackage.eINSTANCE.getInfo_Message();

      EClass MODEL_BASE = DiagramsPackage.eINSTANCE.getModelBase();

      EClass OBJECT_BASE = DiagramsPackage.eINSTANCE.getObjectBase();

      EClass ATTRIBUTE_NAME_TO_VISUAL_PROPERTIES = DiagramsPackage.eINSTANCE.getAttributeNameToVisualProperties();

      EAttribute ATTRIBUTE_NAME_TO_VISUAL_PROPERTIES_KEY = DiagramsPackage.eINSTANCE.getAttributeNameToVisualProperties_Key();

      EReference ATTRIBUTE_NAME_TO_VISUAL_PROPERTIES_VALUE = DiagramsPackage.eINSTANCE.getAttributeNameToVisualProperties_Value();

      EReference ATTRIBUTE_NAME_TO_VISUAL_PROPERTIES_ATTRIBUTE_OWNER = DiagramsPackage.eINSTANCE.getAttributeNameToVisualProperties_AttributeOwner();

      EClass RELATIVE_BENDPOINT_VISUAL = DiagramsPackage.eINSTANCE.getRelativeBendpointVisual();

      EClass CONNECTION_VISUAL = DiagramsPackage.eINSTANCE.getConnectionVisual();

      EReference CONNECTION_VISUAL_TARGET_ITEM = DiagramsPackage.eINSTANCE.getConnectionVisual_TargetItem();

      EReference CONNECTION_VISUAL_SOURCE_ITEM = DiagramsPackage.eINSTANCE.getConnectionVisual_SourceItem();

      EClass COMMENTABLE_ITEM = DiagramsPackage.eINSTANCE.getCommentableItem();

      EReference COMMENTABLE_ITEM_COMMENTS = DiagramsPackage.eINSTANCE.getCommentableItem_Comments();

      EReference COMMENTABLE_ITEM_TARGET_CONNECTION_VISUAL = DiagramsPackage.eINSTANCE.getCommentableItem_TargetConnectionVisual();

      EClass COMMENT_VISUAL = DiagramsPackage.eINSTANCE.getCommentVisual();

      EReference COMMENT_VISUAL_SOURCE_CONNECTION_VISUAL = DiagramsPackage.eINSTANCE.getCommentVisual_SourceConnectionVisual();

      EAttribute COMMENT_VISUAL_TEXT = DiagramsPackage.eINSTANCE.getCommentVisual_Text();

      EReference COMMENT_VISUAL_ITEM = DiagramsPackage.eINSTANCE.getCommentVisual_Item();

      EClass STEREOTYPED_ITEM = DiagramsPackage.eINSTANCE.getStereotypedItem();

      EReference STEREOTYPED_ITEM_STEREOTYPES = DiagramsPackage.eINSTANCE.getStereotypedItem_Stereotypes();

      EClass SIMPLE_STEREOTYPE_VISUAL = DiagramsPackage.eINSTANCE.getSimpleStereotypeVisual();

      EAttribute SIMPLE_STEREOTYPE_VISUAL_NAME = DiagramsPackage.eINSTANCE.getSimpleStereotypeVisual_Name();

      EReference SIMPLE_STEREOTYPE_VISUAL_ITEM = DiagramsPackage.eINSTANCE.getSimpleStereotypeVisual_Item();

      EClass KEYWORD_ITEM = DiagramsPackage.eINSTANCE.getKeywordItem();

      EReference KEYWORD_ITEM_KEYWORDS = DiagramsPackage.eINSTANCE.getKeywordItem_Keywords();

      EClass KEYWORD_VISUAL = DiagramsPackage.eINSTANCE.getKeywordVisual();

      EAttribute KEYWORD_VISUAL_KEYWORD = DiagramsPackage.eINSTANCE.getKeywordVisual_Keyword();

      EReference KEYWORD_VISUAL_DIAGRAM_ITEM = DiagramsPackage.eINSTANCE.getKeywordVisual_DiagramItem();

      EClass VISIBILITY_ITEM = DiagramsPackage.eINSTANCE.getVisibilityItem();

      EReference VISIBILITY_ITEM_VISIBILITY = DiagramsPackage.eINSTANCE.getVisibilityItem_Visibility();

      EClass VISIBILITY_VISUAL = DiagramsPackage.eINSTANCE.getVisibilityVisual();

      EAttribute VISIBILITY_VISUAL_LABEL = DiagramsPackage.eINSTANCE.getVisibilityVisual_Label();

      EReference VISIBILITY_VISUAL_ITEM = DiagramsPackage.eINSTANCE.getVisibilityVisual_Item();

      EClass UML_DIAGRAM_EDGE = DiagramsPackage.eINSTANCE.getUMLDiagramEdge();

      EClass UML_DIAGRAM_ITEM = DiagramsPackage.eINSTANCE.getUMLDiagramItem();

      EReference UML_DIAGRAM_ITEM_SUPPLYING = DiagramsPackage.eINSTANCE.getUMLDiagramItem_Supplying();

      EReference UML_DIAGRAM_ITEM_USING = DiagramsPackage.eINSTANCE.getUMLDiagramItem_Using();

      EClass UML_DIAGRAM_NODE = DiagramsPackage.eINSTANCE.getUMLDiagramNode();

      EReference UML_DIAGRAM_NODE_CONTAINMENT = DiagramsPackage.eINSTANCE.getUMLDiagramNode_Containment();

      EReference UML_DIAGRAM_NODE_CONTAINMENTS = DiagramsPackage.eINSTANCE.getUMLDiagramNode_Containments();

      EClass STRUCTURAL_CONNECTION_VISUAL = DiagramsPackage.eINSTANCE.getStructuralConnectionVisual();

      EReference STRUCTURAL_CONNECTION_VISUAL_TARGET_NODE = DiagramsPackage.eINSTANCE.getStructuralConnectionVisual_TargetNode();

      EReference STRUCTURAL_CONNECTION_VISUAL_SOURCE_NODE = DiagramsPackage.eINSTANCE.getStructuralConnectionVisual_SourceNode();

      EReference STRUCTURAL_CONNECTION_VISUAL_CONNECTION_SOURCE_LABEL = DiagramsPackage.eINSTANCE.getStructuralConnectionVisual_ConnectionSourceLabel();

      EReference STRUCTURAL_CONNECTION_VISUAL_CONNECTION_TARGET_LABEL = DiagramsPackage.eINSTANCE.getStructuralConnectionVisual_ConnectionTargetLabel();

      EClass STRUCTURAL_NODE_VISUAL = DiagramsPackage.eINSTANCE.getStructuralNodeVisual();

      EReference STRUCTURAL_NODE_VISUAL_CONNECTIONS_IN = DiagramsPackage.eINSTANCE.getStructuralNodeVisual_ConnectionsIn();

      EReference STRUCTURAL_NODE_VISUAL_CONNECTIONS_OUT = DiagramsPackage.eINSTANCE.getStructuralNodeVisual_ConnectionsOut();

      EClass DATA_TYPE_VISUAL = DiagramsPackage.eINSTANCE.getDataTypeVisual();

      EAttribute DATA_TYPE_VISUAL_NAME = DiagramsPackage.eINSTANCE.getDataTypeVisual_Name();

      EClass NAMED_ELEMENT_VISUAL = DiagramsPackage.eINSTANCE.getNamedElementVisual();

      EAttribute NAMED_ELEMENT_VISUAL_NAME = DiagramsPackage.eINSTANCE.getNamedElementVisual_Name();

      EReference NAMED_ELEMENT_VISUAL_NAME_VISUAL = DiagramsPackage.eINSTANCE.getNamedElementVisual_NameVisual();

      EClass NAME_VISUAL = DiagramsPackage.eINSTANCE.getNameVisual();

      EAttribute NAME_VISUAL_TEXT = DiagramsPackage.eINSTANCE.getNameVisual_Text();

      EReference NAME_VISUAL_NAMED_ELEMENT = DiagramsPackage.eINSTANCE.getNameVisual_NamedElement();

      EClass CARDINALITY_ITEM = DiagramsPackage.eINSTANCE.getCardinalityItem();

      EReference CARDINALITY_ITEM_CARDINALITY = DiagramsPackage.eINSTANCE.getCardinalityItem_Cardinality();

      EClass CARDINALITY = DiagramsPackage.eINSTANCE.getCardinality();

      EAttribute CARDINALITY_LABEL = DiagramsPackage.eINSTANCE.getCardinality_Label();

      EAttribute CARDINALITY_MAX = DiagramsPackage.eINSTANCE.getCardinality_Max();

      EAttribute CARDINALITY_MIN = DiagramsPackage.eINSTANCE.getCardinality_Min();

      EClass CONNECTION_LABEL = DiagramsPackage.eINSTANCE.getConnectionLabel();

      EAttribute CONNECTION_LABEL_AGGREGATION_KIND = DiagramsPackage.eINSTANCE.getConnectionLabel_AggregationKind();

      EAttribute CONNECTION_LABEL_DERIVED = DiagramsPackage.eINSTANCE.getConnectionLabel_Derived();

      EAttribute CONNECTION_LABEL_NAME = DiagramsPackage.eINSTANCE.getConnectionLabel_Name();

      EAttribute CONNECTION_LABEL_NAVIGABLE = DiagramsPackage.eINSTANCE.getConnectionLabel_Navigable();

      EReference CONNECTION_LABEL_CONNECTION_REV_SOURCE = DiagramsPackage.eINSTANCE.getConnectionLabel_ConnectionRevSource();

      EReference CONNECTION_LABEL_CONNECTION_REV_TARGET = DiagramsPackage.eINSTANCE.getConnectionLabel_ConnectionRevTarget();

      EReference CONNECTION_LABEL_BORDER_DECORATION_CONTAINER = DiagramsPackage.eINSTANCE.getConnectionLabel_BorderDecorationContainer();

      EClass DEPENDENCY_VISUAL = DiagramsPackage.eINSTANCE.getDependencyVisual();

      EReference DEPENDENCY_VISUAL_CLIENT = DiagramsPackage.eINSTANCE.getDependencyVisual_Client();

      EReference DEPENDENCY_VISUAL_SUPPLIER = DiagramsPackage.eINSTANCE.getDependencyVisual_Supplier();

      EClass CONTAINMENT_VISUAL = DiagramsPackage.eINSTANCE.getContainmentVisual();

      EReference CONTAINMENT_VISUAL_ENCLOSING_ITEM = DiagramsPackage.eINSTANCE.getContainmentVisual_EnclosingItem();

      EReference CONTAINMENT_VISUAL_CONTAINED_ITEM = DiagramsPackage.eINSTANCE.getContainmentVisual_ContainedItem();

      EClass USAGE_VISUAL = DiagramsPackage.eINSTANCE.getUsageVisual();

      /**
       * AGGREGATION_KIND and COMPARTMENT_KIND hide the outer enumeration IDs 37 and 38 here and
       * hold EEnum objects.
       */
      EEnum AGGREGATION_KIND = DiagramsPackage.eINSTANCE.getAggregationKind();

      EEnum COMPARTMENT_KIND = DiagramsPackage.eINSTANCE.getCompartmentKind();

      EClass VISUAL_ATTRIBUTE_PROPERTIES = DiagramsPackage.eINSTANCE.getVisualAttributeProperties();

      EClass VISUAL_PROPERTIES = DiagramsPackage.eINSTANCE.getVisualProperties();

      /**
       * Each constant holds what the getter returned when this interface was initialized. A caller
       * that needs the live value can call the getter on eINSTANCE directly.
       */
      EAttribute VISUAL_PROPERTIES_BACKGROUND_COLOR = DiagramsPackage.eINSTANCE.getVisualProperties_BackgroundColor();

      EAttribute VISUAL_PROPERTIES_BOLD = DiagramsPackage.eINSTANCE.getVisualProperties_Bold();

      EAttribute VISUAL_PROPERTIES_COLLAPSED = DiagramsPackage.eINSTANCE.getVisualProperties_Collapsed();

      EAttribute VISUAL_PROPERTIES_COLOR = DiagramsPackage.eINSTANCE.getVisualProperties_Color();

      EAttribute VISUAL_PROPERTIES_FONT_FACE = DiagramsPackage.eINSTANCE.getVisualProperties_FontFace();

      EAttribute VISUAL_PROPERTIES_FONT_SIZE = DiagramsPackage.eINSTANCE.getVisualProperties_FontSize();

      EAttribute VISUAL_PROPERTIES_ITALIC = DiagramsPackage.eINSTANCE.getVisualProperties_Italic();

      EAttribute VISUAL_PROPERTIES_LINE_COLOR = DiagramsPackage.eINSTANCE.getVisualProperties_LineColor();

      EAttribute VISUAL_PROPERTIES_GRADIENT_TO_COLOR = DiagramsPackage.eINSTANCE.getVisualProperties_GradientToColor();

      EAttribute VISUAL_PROPERTIES_LINE_STYLE = DiagramsPackage.eINSTANCE.getVisualProperties_LineStyle();

      EAttribute VISUAL_PROPERTIES_LINE_WIDTH = DiagramsPackage.eINSTANCE.getVisualProperties_LineWidth();

      EReference VISUAL_PROPERTIES_OWNER = DiagramsPackage.eINSTANCE.getVisualProperties_Owner();

      EReference VISUAL_PROPERTIES_POSITION_REF = DiagramsPackage.eINSTANCE.getVisualProperties_PositionRef();

      EReference VISUAL_PROPERTIES_SIZE_REF = DiagramsPackage.eINSTANCE.getVisualProperties_SizeRef();

      EAttribute VISUAL_PROPERTIES_POSITION = DiagramsPackage.eINSTANCE.getVisualProperties_Position();

      EAttribute VISUAL_PROPERTIES_SIZE = DiagramsPackage.eINSTANCE.getVisualProperties_Size();

      EAttribute VISUAL_PROPERTIES_VISIBLE = DiagramsPackage.eINSTANCE.getVisualProperties_Visible();

      EReference VISUAL_PROPERTIES_COLOR_REF = DiagramsPackage.eINSTANCE.getVisualProperties_ColorRef();

      EReference VISUAL_PROPERTIES_BACKGROUND_COLOR_REF = DiagramsPackage.eINSTANCE.getVisualProperties_BackgroundColorRef();

      /**
       * The last cached reference. A new feature added to the package needs its getter above and,
       * if wanted, a matching constant here.
       */
      EReference VISUAL_PROPERTIES_LINE_COLOR_REF = DiagramsPackage.eINSTANCE.getVisualProperties_LineColorRef();
   }
}

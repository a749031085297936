package com.velmetia.layout.compaction;

/**
 * Mode constants used by {@link PlacementConfig}.
 */
public interface LayoutConstants {

  /** Constant for layout mode, selects the cost model. */
  final static short LAYOUT_0 = (short) 0;

  /** Constant for layout mode, selects the cost model. */
  final static short LAYOUT_1 = (short) 1;

  /** Constant for layout mode, selects the cost model. */
  final static short LAYOUT_2 = (short) 2;

  /** Constant for layout mode, selects the cost model. */
  final static short LAYOUT_3 = (short) 3;

  /** Constant for layout mode, selects the cost model. */
  final static short LAYOUT_4 = (short) 4;

  /** Constant for the variant. */
  final static short ALIGN_0 = (short) 0;

  /** Constant for the variant. */
  final static short ALIGN_1 = (short) 1;

  /** Constant for the variant. */
  final static short ALIGN_2 = (short) 2;

  /** Constant for the variant. */
  final static short ALIGN_3 = (short) 3;

  /** Constant for the variant. */
  final static short ALIGN_4 = (short) 4;

  /** Constant for fill mode. */
  final static short FILL_0 = (short) 0;

  /** Constant for fill mode. */
  final static short FILL_1 = (short) 1;

  /** Constant for fill mode. */
  final static short FILL_2 = (short) 2;

  /** Constant for scale mode. */
  final static short SIDE_0 = (short) 0;

  /** Constant for scale mode. */
  final static short SIDE_1 = (short) 1;

  // Phase constants
  /** Constant for first phase. */
  final static int PHASE_0 = 0;

  /** Constant for second phase. */
  final static int PHASE_1 = 1;

  /** Constant for third phase. */
  final static int PHASE_2 = 2;

  /** Constant for fourth phase. */
  final static int PHASE_3 = 3;
}

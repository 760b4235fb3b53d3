package com.jalvelio.disk.win32;

/**
 * Stand-in for Windows' FINDEX_INFO_LEVELS: how much a find record holds. Over this machine's file
 * system both levels give the same record.
 */
public enum FIndexInfoLevels {
    FindExInfoStandard,
    FindExInfoBasic
}

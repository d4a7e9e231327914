package com.velrazo.croberts.mantis.archery;

/**
 * One entry of an archery shot analysis (element type of ArcheryShotAnalyzer.entries).
 */
public class ArcheryEntry {
}

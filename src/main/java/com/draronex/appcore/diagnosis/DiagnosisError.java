package com.draronex.appcore.diagnosis;

/**
 * The reason a run was stopped from outside the package (e.g. the VCI link was lost): a code and
 * its text key, as the runner stores it in DiagnosisController.codeText.
 */
public final class DiagnosisError extends CodeText {
}

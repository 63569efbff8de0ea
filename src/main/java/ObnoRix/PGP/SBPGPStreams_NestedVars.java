/*
 * Carries a single reference to a clear-text verifying stream.
 */
package ObnoRix.PGP;

class SBPGPStreams_NestedVars {
  TElPGPClearTextVerifyingStream self;
}

package ObnoRix.PGP;

class SBPGPStreams_fpcNestedvarsClosure420 {
  TElPGPClearTextVerifyingStream self;
}

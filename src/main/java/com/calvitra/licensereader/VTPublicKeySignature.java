/*
 * Supplies one of two Base64-encoded signatures, picked by the FIPS flag, which the reader checks
 * against a public key's own encoding.
 */
package com.calvitra.licensereader;

import java.util.Base64;

/** Known signatures of the trusted public key. */
public class VTPublicKeySignature {

  /** Returns the expected signature of the trusted public key. */
  public static byte[] getPublicKeySignature(boolean fipsEnable) {

    String signature;

    // True selects the FIPS signature; false selects the default one.
    if (fipsEnable) {
      signature = "htZcyx+/M9QjvtIWNe1zJu0Psc7EICH8dxR/sb4ztRwSDTbeiNXDnTi9OliYYvP1TOgbfXk6yAClgeLnq3s1BuBRXbr2Is5f2gBhWRVafHkwT2B+umybQW5Zf2rajDxhci9+WFB8X2A26SfkFg+IAHBAP+WCsZOT8/wIjNw8DMXUks925zvYFh2mg2nAIociYWaVVERGIyVyWBr4d3hR18BeEcOZU+4LD2UfK+MeJ8bVfnXLwyUVKgkJ09vHRnv9PGapUA9o4oICRLt9qlzyj6BOKonD63dR5OXccizy4gMgCcSUI7+W77M/+MJ5/WwqXqO8V4d56bBKTY4lNYdJmw==";
    } else {
      signature = "Eb575wGNxVqFOVCSj1tFPXYud8NCuiso2WNTmUebrDWhIHEZM1TsM+Hq11QlTUgT0pmiZZBIjm5t1VPkvU/ACALQE3RBuGNH9o5HJzjV5E5ZsUyu4FBVj2RWwPyNLtR1yrTKOL2BBBrAx5A8RSsf09k3sdKblU6+3jOafwc9x0I=";
    }

    // Decoded on each call, so every caller gets a fresh array and may modify it freely.
    return Base64.getDecoder().decode(signature);
  }
}

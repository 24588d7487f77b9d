/* Stand-in for the device's native pjsua2 library: PjsuaApplication loads it by name, and the
   Java stand-ins in stubs/java/org/pjsip/pjsua2 do the work, so it holds nothing. */

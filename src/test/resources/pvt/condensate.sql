-- the test device also measures condensate
UPDATE TV_PVT_PT_EQPM_VALUES SET NET_COND_RATE_FLC = 10;

package com.valriza;

parcelable IAppInfo;

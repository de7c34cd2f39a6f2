package com.aldemex.imservice;

parcelable IMMessage;

package com.solrevo.models;

parcelable Track;

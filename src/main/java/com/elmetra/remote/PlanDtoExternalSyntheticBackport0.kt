package com.elmetra.remote

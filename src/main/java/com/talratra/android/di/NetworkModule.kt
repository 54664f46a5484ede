package com.talratra.android.di

import com.talratra.android.core.network.InMemoryCookieStore
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object NetworkModule {
    @Provides
    @Singleton
    fun provideCookieStore(): InMemoryCookieStore = InMemoryCookieStore()
}

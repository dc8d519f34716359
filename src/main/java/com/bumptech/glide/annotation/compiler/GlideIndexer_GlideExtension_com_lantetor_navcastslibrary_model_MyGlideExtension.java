package com.bumptech.glide.annotation.compiler;

/**
 * Maps the "com.lantetor.navcastslibrary.model.MyGlideExtension" extension class provided from the "com.lantetor.navcastslibrary" library into Glide's annotation processor.
 */
@Index(
    extensions = "com.lantetor.navcastslibrary.model.MyGlideExtension"
)
public class GlideIndexer_GlideExtension_com_lantetor_navcastslibrary_model_MyGlideExtension {}

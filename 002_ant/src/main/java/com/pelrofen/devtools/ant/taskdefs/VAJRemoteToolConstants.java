package com.pelrofen.devtools.ant.taskdefs;

/**
 * These values become query parameter names in the servlet url, so changing one changes every url
 * these tasks build.
 */
public interface VAJRemoteToolConstants 
{
    /**
     * Defines a name of the VAJ project to be exported
     */
    public static final String VAJ_PROJECT_NAME_PARAMETER = "vajprojectname";
    
    /**
     * Defines a pattern of VAJ packages to be included in the project being exported  
     */
    public static final String VAJ_PROJECT_PACKAGE_PATTERN_PARAMETER = "vajprojectpackagepattern";
    
    /**
     * Defines the VAJ project version to be exported
     */
    public static final String VAJ_PROJECT_VERSION_PARAMETER = "vajprojectversion";
    
    /**
     * Defines if java classes and other project resources should be exported
     */
    public static final String VAJ_EXPORT_PROJECT_RESOURCES_PARAMETER = "exportresources";
    
    /**
     * Defines if java debug info should be exported
     */
    public static final String VAJ_EXPORT_PROJECT_DEBUG_INFO_PARAMETER = "exportdebuginfo";
    
    /**
     * Defines the default root directory for exported projects
     */
    public static final String VAJ_EXPORT_PROJECT_DEFAULT_ROOT_DIR = "D:\\buildtool\\vajexport";
}

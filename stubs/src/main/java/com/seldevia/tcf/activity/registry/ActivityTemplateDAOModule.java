/*
 * Stand-in for the task framework: the activity templates of a repository.
 */
package com.seldevia.tcf.activity.registry;

public class ActivityTemplateDAOModule implements ActivityTemplateDAO
{
    private final DocbaseConnectionParameters m_parameters;

    public ActivityTemplateDAOModule(DocbaseConnectionParameters parameters)
    {
        m_parameters = parameters;
    }
}

package cn.edu.belriza.apiminier.debug;

import java.util.List;

/*
 * Define the class whose instance is the list of @TraceConf.
 */
public class TraceConfList {
	/**
	 * Wraps a list of TraceConf; this class holds no logic.
	 */
	List<TraceConf> confs;
}

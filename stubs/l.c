/*
 * Stand-in for libl, the product's native base library that libyong and libysync load after it.
 * The real library is not in this repository and is not rebuilt; Java calls nothing in it, so
 * this stand-in only has to exist and load.
 */

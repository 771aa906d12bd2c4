throw new IllegalStateException('库存不足')
